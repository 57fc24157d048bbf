/*
 * Tests the real Kadai15 game by starting the JavaFX toolkit once, opening the game on a Stage,
 * and then acting on it through its own scene, synthetic key and mouse events, and reflection on
 * its private fields and methods. Each UI step goes to the FX thread through fx or fxGet, and
 * waitFor polls there until some state is reached. open sets the shared game and stage fields, and
 * close stops the game's timer and window after every test. The first group checks what the player
 * sees, and the second checks spawning, removal and hit rules on chosen numbers.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs the real Kadai15 on the JavaFX toolkit (under Xvfb) and drives it through its own nodes. */
class Kadai15Test {

  /**
   * A Runnable that may throw checked exceptions, so fx can take blocks of reflection calls and
   * assertions that return nothing.
   */
  interface Step {
    void run() throws Exception;
  }

  /**
   * Set by open and read by close and the helpers; JUnit makes a new instance per test, so stage
   * stays null in tests that never call open and close skips them.
   */
  private Kadai15 game;
  private Stage stage;

  @BeforeAll
  static void toolkit() throws Exception {
    // The latch holds the test thread until the startup runnable has run on the FX thread; turning
    // implicit exit off keeps the toolkit alive after a test closes its last window.
    CountDownLatch up = new CountDownLatch(1);
    Platform.startup(up::countDown);
    up.await();
    Platform.setImplicitExit(false);
  }

  /**
   * The Stage is built inside fx because JavaFX requires stages to be created on the FX thread.
   */
  private void open() throws Exception {
    game = new Kadai15();
    fx(() -> game.start(stage = new Stage()));
  }

  @AfterEach
  void close() throws Exception {
    // The timer is stopped before the window closes because an AnimationTimer keeps getting frames
    // after its window is gone.
    if (stage != null) {
      fx(() -> {
        ((AnimationTimer) get(game, "timer")).stop();
        stage.close();
      });
    }
  }

  // ---- jobs ----

  @Test
  void startShowsWindowMenusOverlayAndPlayersAtStart() throws Exception {
    open();
    fx(() -> {
      assertTrue(stage.isShowing());
      assertEquals("TamayokeGame", stage.getTitle());
      assertFalse(stage.isResizable());
      // menuItem and button throw when nothing matches, so these bare calls check that the items
      // exist.
      menuItem(stage, "リスタート");
      menuItem(stage, "終了");
      menuItem(stage, "操作説明");
      assertTrue(overlay().isVisible());
      assertEquals("弾除けゲーム", ((Label) overlay().getChildren().get(0)).getText());
      button("ゲームスタート");
      assertPlayersAtStart();
      assertEquals(0.0, get(game, "elapsedSec"));
      // The background lies under both 420-wide fields, the player sprites over it.
      Canvas canvas = (Canvas) get(game, "canvas");
      // 840 is two 420-wide fields side by side; pixels at 100,100 and 700,300 sit one in each
      // field and must not be plain white.
      assertEquals(840, canvas.getWidth());
      assertEquals(420, canvas.getHeight());
      PixelReader shot = canvas.snapshot(null, null).getPixelReader();
      assertNotEquals(0xFFFFFFFF, shot.getArgb(100, 100));
      assertNotEquals(0xFFFFFFFF, shot.getArgb(700, 300));
      assertEquals(((Image) get(game, "p1Img")).getPixelReader().getArgb(0, 0), shot.getArgb(230, 230));
    });
  }

  @Test
  void startButtonStartsPlayWithTimeAndBullets() throws Exception {
    open();
    // elapsedSec passing 0.4 and bullets appearing shows the timer drives play once the overlay is
    // gone.
    fx(() -> button("ゲームスタート").fire());
    assertFalse(fxGet(() -> overlay().isVisible()));
    waitFor(() -> (double) get(game, "elapsedSec") > 0.4 && !bullets().isEmpty());
  }

  @Test
  void wasdMovesLeftPlayerAt260InsideLeftField() throws Exception {
    open();
    fx(() -> {
      // updatePlayers is called directly with a chosen dt so the result does not depend on frame
      // timing: D for 0.1 s moves p1 from 210 to 236, so 260 px/s.
      key(KeyEvent.KEY_PRESSED, KeyCode.D);
      call("updatePlayers", 0.1);
      assertArrayEquals(new double[] {236, 210}, pos("p1"), 1e-9);
      key(KeyEvent.KEY_PRESSED, KeyCode.W);
      call("updatePlayers", 0.1);
      // With W and D held, the 26 px step is split over the diagonal, 26/√2 per axis.
      double step = 26 / Math.sqrt(2);
      assertArrayEquals(new double[] {236 + step, 210 - step}, pos("p1"), 1e-9);
      // A 10 s step would go far past the field, so the position stops at the clamp, 380 on the
      // right and 0 at the top.
      call("updatePlayers", 10.0);
      assertArrayEquals(new double[] {380, 0}, pos("p1"));
      key(KeyEvent.KEY_RELEASED, KeyCode.D);
      key(KeyEvent.KEY_RELEASED, KeyCode.W);
      key(KeyEvent.KEY_PRESSED, KeyCode.A);
      key(KeyEvent.KEY_PRESSED, KeyCode.S);
      call("updatePlayers", 10.0);
      assertArrayEquals(new double[] {0, 380}, pos("p1"));
    });
  }

  @Test
  void mouseMovesRightPlayerCentredInsideRightField() throws Exception {
    open();
    fx(() -> {
      // The cursor at 700,100 puts p2's corner at 680,80, so the cursor is the centre of a 40 px
      // box; at 100,410 x is clamped to the right field's start 420 and y to 380.
      mouse(700, 100);
      call("updatePlayers", 0.016);
      assertArrayEquals(new double[] {680, 80}, pos("p2"));
      mouse(100, 410);
      call("updatePlayers", 0.016);
      assertArrayEquals(new double[] {420, 380}, pos("p2"));
    });
  }

  @Test
  void bulletOnPlayerEndsGameWithSurvivalTimeAndRestart() throws Exception {
    open();
    startAndHitP1();
    // The label must match digits, a dot and two decimals; D is pressed while over so any frame
    // that still moved p1 or counted time would show.
    double[] frozen = fxGet(() -> {
      assertTrue(overlay().isVisible());
      assertEquals("ゲームオーバー", ((Label) overlay().getChildren().get(0)).getText());
      assertTrue(((Label) overlay().getChildren().get(1)).getText().matches("生存時間：\\d+\\.\\d\\d 秒"));
      button("リスタート");
      key(KeyEvent.KEY_PRESSED, KeyCode.D);
      return new double[] {pos("p1")[0], (double) get(game, "elapsedSec")};
    });
    Thread.sleep(300); // frames that must change nothing
    assertArrayEquals(frozen, fxGet(() -> new double[] {pos("p1")[0], (double) get(game, "elapsedSec")}));
  }

  @Test
  void restartFromOverlayAndFromMenuResetsAndRuns() throws Exception {
    open();
    startAndHitP1();
    fx(() -> {
      // Pressing D and waiting for x past 210 proves play runs again before the menu restart is
      // checked as well.
      button("リスタート").fire();
      assertFreshRun();
      key(KeyEvent.KEY_PRESSED, KeyCode.D);
    });
    waitFor(() -> pos("p1")[0] > 210);
    fx(() -> {
      menuItem(stage, "リスタート").fire();
      assertFreshRun();
    });
    waitFor(() -> (double) get(game, "elapsedSec") > 0.2);
  }

  @Test
  void howToMenuShowsInformationDialog() throws Exception {
    open();
    // runLater instead of fx, so the test thread does not wait for the handler to return and can
    // look for the dialog by polling.
    Platform.runLater(() -> menuItem(stage, "操作説明").fire());
    DialogPane pane = waitFor(Kadai15Test::dialog);
    fx(() -> {
      assertEquals("操作説明", ((Stage) pane.getScene().getWindow()).getTitle());
      assertTrue(pane.getStyleClass().contains("information"));
      assertEquals("弾除けゲーム（2画面）", pane.getHeaderText());
      assertEquals(4, pane.getContentText().split("\n").length);
      ((Button) pane.lookupButton(ButtonType.OK)).fire();
    });
  }

  @Test
  void exitMenuEndsTheProgram() throws Exception {
    // The exit check runs in a child JVM on the same classpath, so whatever 終了 does to the process
    // ends only that child; it must finish within 60 s with code 0.
    String java = System.getProperty("java.home") + "/bin/java";
    Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "Kadai15Test")
        .redirectErrorStream(true).redirectOutput(new File("target/exit-run.log")).start();
    assertTrue(p.waitFor(60, TimeUnit.SECONDS), "終了 did not end the program");
    assertEquals(0, p.exitValue());
  }

  /** The program for exitMenuEndsTheProgram: starts the game, then picks ゲーム → 終了. */
  public static void main(String[] args) {
    // The runnable runs on the FX thread once the toolkit is up, then fires the exit item straight
    // after start.
    Platform.startup(() -> {
      Stage s = new Stage();
      new Kadai15().start(s);
      menuItem(s, "終了").fire();
    });
  }

  @Test
  void missingImageShowsErrorDialogAndNoGameWindow() throws Exception {
    // The Stage is made on the FX thread; a parent-less ClassLoader has no resources, and the old
    // loader is restored in finally so later tasks on this thread find resources again.
    Stage broken = fxGet(Stage::new);
    Platform.runLater(() -> {
      // Image looks its resource up through this loader, which finds none.
      Thread t = Thread.currentThread();
      ClassLoader old = t.getContextClassLoader();
      t.setContextClassLoader(new ClassLoader(null) {});
      try {
        new Kadai15().start(broken);
      } finally {
        t.setContextClassLoader(old);
      }
    });
    // The broken stage must never be shown; only the error dialog appears.
    DialogPane pane = waitFor(Kadai15Test::dialog);
    fx(() -> {
      assertEquals("起動できません", pane.getHeaderText());
      assertFalse(broken.isShowing());
      ((Button) pane.lookupButton(ButtonType.OK)).fire();
    });
  }

  // ---- rules the jobs rest on ----

  @Test
  void bulletsStartOnTheZoneEdgeAndFlyInFasterWithTime() throws Exception {
    open();
    fx(() -> {
      set("elapsedSec", 60.0);
      for (int i = 0; i < 200; i++) {
        Object b = call("makeBulletFromPerimeter", 420.0, 840.0, 0.0, 420.0);
        double x = (double) get(b, "x"), y = (double) get(b, "y");
        double vx = (double) get(b, "vx"), vy = (double) get(b, "vy");
        assertEquals(392, Math.hypot(vx, vy), 1e-9);
        assertTrue(x >= 420 && x <= 840 && y >= 0 && y <= 420);
        assertTrue(x == 420 && vx > 0 || x == 840 && vx < 0 || y == 0 && vy > 0 || y == 420 && vy < 0);
      }
    });
  }

  @Test
  void spawnEvery035sKeepsRemainderAndStopsAt300() throws Exception {
    open();
    fx(() -> {
      // 0.8 s at one bullet per 0.35 s gives two bullets (0.7 s used) and leaves 0.1 s in spawnAcc
      // for the next call.
      call("spawnBullets", 0.8);
      assertEquals(2, bullets().size());
      assertEquals(0.1, (double) get(game, "spawnAcc"), 1e-9);
      // The list is padded with the same object up to 299; a 1.0 s step would add two, but the
      // count must stop at 300.
      while (bullets().size() < 299) {
        bullets().add(bullets().get(0));
      }
      call("spawnBullets", 1.0);
      assertEquals(300, bullets().size());
    });
  }

  @Test
  void bulletsMoreThan50pxOutsideAreRemoved() throws Exception {
    open();
    fx(() -> {
      // Bullets have zero speed so they stay put; -49 and 889 lie 49 px outside the 0..840 width
      // and stay, while -51 and 471 lie 51 px outside and go.
      Object left = bullet(-49, 200), right = bullet(889, 200);
      bullets().addAll(List.of(left, right, bullet(100, -51), bullet(100, 471)));
      call("updateBullets", 0.1);
      assertEquals(List.of(left, right), bullets());
    });
  }

  @Test
  void hitNeedsOverlapAndEitherPlayerEndsGame() throws Exception {
    open();
    fx(() -> {
      Object p1 = get(game, "p1");
      // The bullet's 18 px box is centred on x,y; the player's box starts at its corner.
      assertFalse((boolean) call("hitRect", bullet(201, 230), p1));
      assertTrue((boolean) call("hitRect", bullet(201.5, 230), p1));
      assertFalse((boolean) call("hitRect", bullet(230, 259), p1));
      assertTrue((boolean) call("hitRect", bullet(230, 258.5), p1));
      // 650,230 lies inside p2's box 630..670, so checkCollision must end the game through p2
      // alone.
      bullets().add(bullet(650, 230));
      call("checkCollision");
      assertTrue((boolean) get(game, "gameOver"));
    });
  }

  // ---- helpers ----

  private void startAndHitP1() throws Exception {
    fx(() -> {
      button("ゲームスタート").fire();
      // A bullet at 230,230 sits inside p1's start box, so the next frame must end the game.
      bullets().add(bullet(230, 230));
    });
    waitFor(() -> get(game, "gameOver"));
  }

  private void assertFreshRun() throws Exception {
    assertPlayersAtStart();
    assertTrue(bullets().isEmpty());
    assertEquals(0.0, get(game, "elapsedSec"));
    assertTrue((boolean) get(game, "running"));
    assertFalse((boolean) get(game, "gameOver"));
    assertFalse(overlay().isVisible());
  }

  private void assertPlayersAtStart() throws Exception {
    assertArrayEquals(new double[] {210, 210}, pos("p1"));
    assertArrayEquals(new double[] {630, 210}, pos("p2"));
  }

  private VBox overlay() throws Exception {
    return (VBox) get(game, "overlay");
  }

  private Button button(String text) throws Exception {
    // Matches overlay children by exact text and throws when no button has it.
    return (Button) overlay().getChildren().stream()
        .filter(n -> n instanceof Button && ((Button) n).getText().equals(text)).findFirst().orElseThrow();
  }

  private static MenuItem menuItem(Stage s, String text) {
    // Expects a BorderPane root with the MenuBar on top; matching by prefix lets labels with extra
    // text after the name still match, and static lets main use it.
    MenuBar bar = (MenuBar) ((BorderPane) s.getScene().getRoot()).getTop();
    return bar.getMenus().stream().map(Menu::getItems).flatMap(List::stream)
        .filter(i -> i.getText() != null && i.getText().startsWith(text)).findFirst().orElseThrow();
  }

  private static DialogPane dialog() {
    // Scans every open window for a dialog-pane node and gives null when none is open, which makes
    // waitFor keep polling.
    return Window.getWindows().stream().filter(w -> w.getScene() != null)
        .map(w -> (DialogPane) w.getScene().getRoot().lookup(".dialog-pane"))
        .filter(p -> p != null).findFirst().orElse(null);
  }

  private void key(EventType<KeyEvent> type, KeyCode code) {
    // Fired at the scene with empty character and text and no modifier keys, so handlers
    // registered on the scene receive it.
    Event.fireEvent(stage.getScene(), new KeyEvent(type, "", "", code, false, false, false, false));
  }

  private void mouse(double x, double y) throws Exception {
    Canvas canvas = (Canvas) get(game, "canvas");
    // The MouseEvent constructor takes scene coordinates and delivery maps them back to the
    // canvas, so the handler sees exactly the given canvas point.
    Point2D p = canvas.localToScene(x, y);
    Event.fireEvent(canvas, new MouseEvent(MouseEvent.MOUSE_MOVED, p.getX(), p.getY(), 0, 0,
        MouseButton.NONE, 0, false, false, false, false, false, false, false, false, false, false, null));
  }

  private Object bullet(double x, double y) throws Exception {
    // Takes the first declared constructor of the nested Bullet class and passes the position, two
    // zeros and an 18 by 18 size.
    Constructor<?> c = Class.forName("Kadai15$Bullet").getDeclaredConstructors()[0];
    c.setAccessible(true);
    return c.newInstance(x, y, 0.0, 0.0, 18.0, 18.0);
  }

  @SuppressWarnings("unchecked")
  private List<Object> bullets() throws Exception {
    // Returns the game's live list, so adds here change what the game updates and draws.
    return (List<Object>) get(game, "bullets");
  }

  private double[] pos(String player) throws Exception {
    Object p = get(game, player);
    return new double[] {(double) get(p, "x"), (double) get(p, "y")};
  }

  private static Object get(Object o, String name) throws Exception {
    // getDeclaredField looks only at the runtime class itself, so fields inherited from a
    // superclass are not found.
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  private void set(String name, Object value) throws Exception {
    Field f = Kadai15.class.getDeclaredField(name);
    f.setAccessible(true);
    f.set(game, value);
  }

  private Object call(String name, Object... args) throws Exception {
    // Takes the first declared method with the name, without comparing parameters; invoke unboxes
    // the Double arguments.
    for (Method m : Kadai15.class.getDeclaredMethods()) {
      if (m.getName().equals(name)) {
        m.setAccessible(true);
        return m.invoke(game, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** Runs c on the JavaFX thread and returns its result; a failure comes back as the cause. */
  private static <T> T fxGet(Callable<T> c) throws Exception {
    FutureTask<T> task = new FutureTask<>(c);
    Platform.runLater(task);
    // The 30 s limit makes a blocked FX thread fail the test rather than hang it.
    return task.get(30, TimeUnit.SECONDS);
  }

  private static void fx(Step s) throws Exception {
    fxGet(() -> {
      s.run();
      return null;
    });
  }

  /** Polls c on the JavaFX thread until it gives something other than null or false. */
  private static <T> T waitFor(Callable<T> c) throws Exception {
    // nanoTime sets a 20 s deadline; each poll runs on the FX thread, and the 20 ms sleep leaves
    // it time to run frames between polls.
    for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); System.nanoTime() < end; ) {
      T v = fxGet(c);
      if (v != null && !Boolean.FALSE.equals(v)) {
        return v;
      }
      Thread.sleep(20);
    }
    throw new AssertionError("state not reached in 20 s");
  }
}
