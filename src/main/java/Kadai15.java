/*
 * A two-field dodge game built on JavaFX. The canvas is twice as wide as it is tall: in the left
 * field one sprite moves with WASD, and in the right field another sprite follows the mouse. An
 * AnimationTimer, started once, runs every frame. While a round is running it moves the players,
 * moves and culls bullets, spawns new bullets from the edge of a randomly chosen field, tests for
 * overlap and redraws. A hit sets gameOver and fills the overlay with the survival time and a
 * restart button. The event handlers and the loop share state only through fields such as keys,
 * mouseX and mouseY.
 */
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javafx.animation.AnimationTimer;
import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class Kadai15 extends Application {

  // =========================================================
  // 定数
  // =========================================================
  private static final double FIELD_SIZE = 420.0;        // 1画面サイズ
  /**
   * The two fields sit side by side: x below FIELD_SIZE belongs to player 1, and x from FIELD_SIZE
   * up to W belongs to player 2.
   */
  private static final double W = FIELD_SIZE * 2.0;      // キャンバス全幅＝840
  private static final double H = FIELD_SIZE;            // キャンバス高さ＝420

  // プレイヤー移動
  private static final double PLAYER_SPEED = 260.0;      // WASD速度(px/s)

  // 弾
  private static final double BULLET_BASE_SPEED = 140.0; // 弾の基準速度(px/s)
  /**
   * Game time builds up in spawnAcc, and one bullet spawns per 0.35 s of it. For example, a 0.8 s
   * frame gap spawns two bullets and carries 0.1 s over.
   */
  private static final double BULLET_SPAWN_INTERVAL = 0.35; // 出現間隔（秒）
  private static final int MAX_BULLETS = 300;

  // =========================================================
  // 変数
  // =========================================================
  private Canvas canvas;
  private GraphicsContext g;
  /**
   * If any of these images fails to load, start returns before any game UI is built.
   */
  private Image bgImg, p1Img, p2Img, bulletImg;

  /**
   * Player sprite size; a Player's x and y are its top-left corner.
   */
  private double pW = 40, pH = 40;
  /**
   * Bullet size; a Bullet's x and y are its centre, so hitRect and draw subtract half the size.
   */
  private double bW = 18, bH = 18;

  /**
   * Holds the keys currently held down; the scene key handlers add and remove codes, and
   * updatePlayers reads them each frame.
   */
  private final Set<KeyCode> keys = new HashSet<>();
  /**
   * The mouse handlers keep this inside the right field; the start value is that field's centre
   * (630, 210).
   */
  private double mouseX = FIELD_SIZE + FIELD_SIZE / 2.0; // 初期：2画面目の中央
  private double mouseY = FIELD_SIZE / 2.0;

  // ゲーム状態
  private Player p1, p2;

  private final List<Bullet> bullets = new ArrayList<>();

  // 時間管理
  private AnimationTimer timer;
  /**
   * The loop advances the game only while running is true and gameOver is false; otherwise it just
   * redraws.
   */
  private boolean running = false;
  private boolean gameOver = false;

  /**
   * The round's start time; elapsedSec is the frame timestamp minus this value, not a running sum
   * of dt.
   */
  private long startNano = 0;
  private double elapsedSec = 0.0;
  /**
   * Seconds carried over toward the next spawn.
   */
  private double spawnAcc = 0.0;

  // オーバーレイUI（スタートボタン/ゲームオーバー表示用）
  private VBox overlay;

  @Override
  public void start(Stage stage) {
    // Image throws IllegalArgumentException for a bad or unfound resource, and the catch then
    // shows only an error dialog.
    try {
      bgImg = new Image("haikei.png");
      p1Img = new Image("jiki1.png");
      p2Img = new Image("jiki2.png");
      bulletImg = new Image("tama.png");
    } catch (IllegalArgumentException e) {
      // 画像が見つからない：ゲーム画面は出さずにエラー表示だけ
      showFatal(e.getMessage());
      return;
    }

    // Canvas（2画面ぶんの横幅）
    canvas = new Canvas(W, H);
    g = canvas.getGraphicsContext2D();

    // =========================
    // メニュー（GUI用：メニュー + しきり線 + 操作説明）
    // =========================
    MenuBar bar = new MenuBar();

    Menu gameMenu = new Menu("ゲーム _F");
    MenuItem miStart = new MenuItem("リスタート _R");
    MenuItem miExit = new MenuItem("終了 _Q");
    gameMenu.getItems().addAll(miStart, new SeparatorMenuItem(), miExit);

    Menu helpMenu = new Menu("ヘルプ _H");
    MenuItem miHowto = new MenuItem("操作説明 _A");
    helpMenu.getItems().addAll(miHowto);

    bar.getMenus().addAll(gameMenu, helpMenu);

    // Resets the player positions, then starts a round at once.
    miStart.setOnAction(e -> restartAndStart());
    miExit.setOnAction(e -> System.exit(0));
    miHowto.setOnAction(e -> showHowTo());

    // =========================
    // オーバーレイUI（Canvas上にボタンを重ねる）
    // =========================
    overlay = new VBox(14);
    overlay.setAlignment(Pos.CENTER);
    overlay.setPrefSize(W, H);
    overlay.setBackground(new Background(new BackgroundFill(
        Color.color(0, 0, 0, 0.35), CornerRadii.EMPTY, Insets.EMPTY)));

    Button btnStart = new Button("ゲームスタート");
    btnStart.setOnAction(e -> startGame());

    Label hint = new Label("弾除けゲーム");
    overlay.getChildren().setAll(hint, btnStart);
    overlay.setVisible(true);

    // The overlay is added after the canvas, so it lies on top and takes clicks while visible.
    StackPane canvasLayer = new StackPane(canvas, overlay);

    BorderPane root = new BorderPane();
    root.setTop(bar);
    root.setCenter(canvasLayer);

    Scene scene = new Scene(root);

    // 入力（WASD・マウス）
    scene.setOnKeyPressed(e -> keys.add(e.getCode()));
    scene.setOnKeyReleased(e -> keys.remove(e.getCode()));

    canvas.addEventHandler(MouseEvent.MOUSE_MOVED, e -> {
      // The pointer is clamped into the right field, so a pointer over the left field pins player
      // 2 to the divider; for example, x 100 becomes 420.
      mouseX = clamp(e.getX(), FIELD_SIZE, W);
      mouseY = clamp(e.getY(), 0, H);
    });
    // Dragging also updates the target, because moves made with a button held fire MOUSE_DRAGGED
    // instead of MOUSE_MOVED.
    canvas.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
      mouseX = clamp(e.getX(), FIELD_SIZE, W);
      mouseY = clamp(e.getY(), 0, H);
    });

    // 初期化
    initGameObjects();

    // ループ
    setupLoop();

    stage.setTitle("TamayokeGame");
    stage.setScene(scene);
    stage.setResizable(false);
    stage.show();

    // 初回描画
    draw();

    // Gives the root keyboard focus so WASD events arrive without a click first.
    root.requestFocus();
  }

  // =========================================================
  // 初期化
  // =========================================================
  private void initGameObjects() {
    // プレイヤー初期位置（各画面中央）
    p1 = new Player(FIELD_SIZE * 0.50, H * 0.50, pW, pH);
    // These values are top-left corners, so each sprite's corner, not its middle, starts at the
    // field centre; player 2 jumps to the mouse on the first updated frame.
    p2 = new Player(FIELD_SIZE * 1.50, H * 0.50, pW, pH);

    bullets.clear();
    running = false;
    gameOver = false;
    elapsedSec = 0.0;
    spawnAcc = 0.0;
    startNano = 0;

    // The overlay must already exist when this runs; start builds it before calling
    // initGameObjects.
    overlay.setVisible(true);
    // overlay内はボタンがあるので、ここで完全再生成してもOKだけど今回は可視制御のみでも十分
  }

  private void setupLoop() {
    // The timer runs for the whole session, including the idle time before a round and after a
    // hit.
    timer = new AnimationTimer() {
      long last = 0;

      @Override
      public void handle(long now) {
        // The first frame has no earlier timestamp, so it only records this one.
        if (last == 0) {
          last = now;
          return;
        }
        double dt = (now - last) / 1_000_000_000.0;
        // last is updated before the running check, so the first frame of a round does not get the
        // whole idle gap as dt.
        last = now;

        // 実行中以外でも描画だけは回す（ゲームオーバー表示のため）
        if (!running || gameOver) {
          draw();
          return;
        }

        elapsedSec = (now - startNano) / 1_000_000_000.0;

        // Moving bullets before spawning keeps new bullets on the perimeter for their first frame;
        // collision runs after all movement, and the draw then shows the frame of the hit.
        updatePlayers(dt);
        updateBullets(dt);
        spawnBullets(dt);

        checkCollision();
        draw();
      }
    };
    timer.start();
  }

  // =========================================================
  // ゲーム開始 / リスタート
  // =========================================================
  private void startGame() {
    // Player positions are not reset here; restartAndStart calls initGameObjects first to do that.
    running = true;
    gameOver = false;
    bullets.clear();
    spawnAcc = 0.0;
    startNano = System.nanoTime();
    elapsedSec = 0.0;

    // Hiding the overlay lets the mouse events reach the canvas.
    overlay.setVisible(false);
  }

  private void restartAndStart() {
    // initGameObjects shows the overlay and clears running, and startGame then undoes both, so the
    // net result is fresh positions and a round already running.
    initGameObjects();
    startGame();
  }

  // =========================================================
  // 操作説明（GUI内だけ）
  // =========================================================
  private void showHowTo() {
    Alert a = new Alert(Alert.AlertType.INFORMATION);
    a.setTitle("操作説明");
    a.setHeaderText("弾除けゲーム（2画面）");
    a.setContentText(
        "左：WASD で自機1（左半分から出られません）\n" +
            "右：マウスで自機2（右半分から出られません）\n" +
            "弾は外周からランダムに飛来し、時間とともに速度が上がります。\n" +
            "被弾で終了し、生存時間とリスタートが表示されます。");
    a.showAndWait();
  }

  /**
   * Shown in place of the game window when the images cannot load.
   */
  private void showFatal(String msg) {
    Alert a = new Alert(Alert.AlertType.ERROR);
    a.setTitle("エラー");
    a.setHeaderText("起動できません");
    a.setContentText(msg);
    a.showAndWait();
  }

  // =========================================================
  // 更新
  // =========================================================
  private void updatePlayers(double dt) {
    // 自機1：WASD（左半分だけ）
    double mx = 0, my = 0;
    // Opposite keys cancel out; holding W and S gives my = 0.
    if (keys.contains(KeyCode.W))
      my -= 1;
    if (keys.contains(KeyCode.S))
      my += 1;
    if (keys.contains(KeyCode.A))
      mx -= 1;
    if (keys.contains(KeyCode.D))
      mx += 1;

    // Normalizing keeps diagonal moves at the same speed: W+D gives (1,-1) with length 1.414,
    // which becomes (0.707,-0.707).
    double len = Math.hypot(mx, my);
    if (len > 0) {
      mx /= len;
      my /= len;
    }

    p1.x += mx * PLAYER_SPEED * dt;
    p1.y += my * PLAYER_SPEED * dt;

    // Clamping the top-left corner keeps the whole sprite inside the left field: x stays from 0 to
    // 380, and y from 0 to 380.
    p1.x = clamp(p1.x, 0, FIELD_SIZE - p1.w);
    p1.y = clamp(p1.y, 0, H - p1.h);

    // 自機2：マウス追従（右半分だけ）
    p2.x = clamp(mouseX - p2.w / 2, FIELD_SIZE, W - p2.w);
    p2.y = clamp(mouseY - p2.h / 2, 0, H - p2.h);
  }

  // =========================================================
  // 弾：外周からランダムに出現→出現ゾーン内のランダムな点へ
  // =========================================================
  private void spawnBullets(double dt) {
    spawnAcc += dt;

    // A loop rather than an if lets one long frame spawn several bullets.
    while (spawnAcc >= BULLET_SPAWN_INTERVAL) {
      // When the cap is reached, one interval has already been used up and the rest of spawnAcc
      // stays for later frames.
      spawnAcc -= BULLET_SPAWN_INTERVAL;

      // 画面上限なら出さない
      if (bullets.size() >= MAX_BULLETS)
        return;

      // 出現ゾーン：左か右か
      boolean leftZone = Math.random() < 0.5;
      double minX = leftZone ? 0 : FIELD_SIZE;
      double maxX = leftZone ? FIELD_SIZE : W;

      // 外周のランダム位置
      Bullet b = makeBulletFromPerimeter(minX, maxX, 0, H);
      bullets.add(b);
    }
  }

  private Bullet makeBulletFromPerimeter(double minX, double maxX, double minY, double maxY) {
    // 外周上の位置（上下左右の四辺からランダム）
    double x, y;

    // Math.random() is below 1, so edge is 0 to 3, each with equal chance.
    int edge = (int) (Math.random() * 4);
    switch (edge) {
      case 0: // 上
        x = rand(minX, maxX);
        y = minY;
        break;
      case 1: // 下
        x = rand(minX, maxX);
        y = maxY;
        break;
      case 2: // 左
        x = minX;
        y = rand(minY, maxY);
        break;
      default: // 右
        x = maxX;
        y = rand(minY, maxY);
        break;
    }

    // 目標点：出現ゾーン内のランダムな点（中央付近限定しない）
    double tx = rand(minX + 40, maxX - 40);
    double ty = rand(minY + 40, maxY - 40);

    double dx = tx - x;
    double dy = ty - y;
    double d = Math.hypot(dx, dy);
    // Guards against dividing by zero when the direction is normalized.
    if (d == 0)
      d = 1;

    double dirX = dx / d;
    double dirY = dy / d;

    // Speed rises by 3% of the base per second of play: 140 px/s at 0 s and 224 px/s at 20 s.
    double speed = BULLET_BASE_SPEED * (1.0 + elapsedSec * 0.03);

    return new Bullet(x, y, dirX * speed, dirY * speed, bW, bH);
  }

  private void updateBullets(double dt) {
    // Going backwards means remove(i) never skips the element after the one removed.
    for (int i = bullets.size() - 1; i >= 0; i--) {
      Bullet b = bullets.get(i);
      b.x += b.vx * dt;
      b.y += b.vy * dt;

      // 範囲外 少し余裕を持って消す
      if (b.x < -50 || b.x > W + 50 || b.y < -50 || b.y > H + 50) {
        bullets.remove(i);
      }
    }
  }

  // =========================================================
  // 当たり判定
  // =========================================================
  private void checkCollision() {
    // The first bullet touching either sprite ends the round, and the return after it builds the
    // overlay only once.
    for (Bullet b : bullets) {
      if (hitRect(b, p1) || hitRect(b, p2)) {
        gameOver = true;
        running = false;

        // Shows two decimals; for example, 12.3456 gives "12.35".
        String msg = String.format(Locale.JAPAN, "生存時間：%.2f 秒", elapsedSec);

        // ゲームオーバー表示（Canvasに重ねるボタン）
        Label t = new Label("ゲームオーバー");
        t.setTextFill(Color.WHITE);
        t.setStyle("-fx-font-size: 28px; -fx-font-weight: bold;");

        Label time = new Label(msg);
        time.setTextFill(Color.WHITE);
        time.setStyle("-fx-font-size: 20px; -fx-font-weight: bold;");

        Button btnRestart = new Button("リスタート");
        btnRestart.setOnAction(e -> restartAndStart());

        // Replaces the start button for the rest of the session; later restarts only change
        // visibility.
        overlay.getChildren().setAll(t, time, btnRestart);
        overlay.setVisible(true);
        return;
      }
    }
  }

  /**
   * Strict comparisons mean edges that only touch do not count as a hit. A bullet centred at
   * (100,100) with size 18 has its top-left at (91,91).
   */
  private boolean hitRect(Bullet b, Player p) {
    // 弾は中心指定なので左上に直す
    double bx = b.x - b.w / 2;
    double by = b.y - b.h / 2;

    return (bx < p.x + p.w) && (bx + b.w > p.x) &&
        (by < p.y + p.h) && (by + b.h > p.y);
  }

  // =========================================================
  // 描画
  // =========================================================
  private void draw() {
    // 全体クリア
    g.setFill(Color.WHITE);
    g.fillRect(0, 0, W, H);

    // 背景画像（各画面ごとに描く薄い背景）
    drawFieldBackground(0);
    drawFieldBackground(FIELD_SIZE);

    // 区切り線（縦）
    g.setStroke(Color.color(0, 0, 0, 0.35));
    g.setLineWidth(4);
    g.strokeLine(FIELD_SIZE, 0, FIELD_SIZE, H);

    // 弾描画
    for (Bullet b : bullets) {
      // Converts the bullet's centre to the top-left corner that drawImage expects.
      g.drawImage(bulletImg, b.x - b.w / 2, b.y - b.h / 2, b.w, b.h);
    }

    // 自機描画
    g.drawImage(p1Img, p1.x, p1.y, p1.w, p1.h);
    g.drawImage(p2Img, p2.x, p2.y, p2.w, p2.h);

    // 左上：タイマー（半透明の黒プレート）
    g.setFill(Color.color(0, 0, 0, 0.55));
    g.fillRoundRect(8, 8, 180, 30, 10, 10);
    g.setFill(Color.WHITE);
    // elapsedSec stops changing after a hit, because the loop skips its update, and reads 0 after
    // a restart.
    g.fillText(String.format(Locale.JAPAN, "Time: %.2f s", elapsedSec), 18, 28);
  }

  private void drawFieldBackground(double offsetX) {
    // 背景を薄く、白背景に馴染ませる
    g.save();
    // save and restore around these changes keep the alpha and the colour effect off everything
    // drawn later.
    g.setGlobalAlpha(0.22);

    ColorAdjust fade = new ColorAdjust();
    fade.setSaturation(-0.9); // ほぼ灰色
    fade.setBrightness(0.25); // 少し明るく
    g.setEffect(fade);

    // cover（1画面を覆うように拡大して中央寄せ）
    double imgW = bgImg.getWidth();
    double imgH = bgImg.getHeight();

    double sx = FIELD_SIZE / imgW;
    double sy = FIELD_SIZE / imgH;
    // Taking the larger scale makes the image cover the field in both directions. An 800×600 image
    // gives s = 0.7 and is drawn at 560×420, shifted 70 px left; no clip is set, so the extra
    // width spills past the field's edges.
    double s = Math.max(sx, sy);

    double dw = imgW * s;
    double dh = imgH * s;

    double dx = offsetX + (FIELD_SIZE - dw) / 2.0;
    double dy = (H - dh) / 2.0;

    g.drawImage(bgImg, dx, dy, dw, dh);

    g.setEffect(null);
    g.setGlobalAlpha(1.0);
    g.restore();
  }

  // =========================================================
  // ユーティリティ
  // =========================================================
  private static double rand(double min, double max) {
    // Uniform in [min, max).
    return min + Math.random() * (max - min);
  }

  private static double clamp(double v, double min, double max) {
    // Keeps v within [min, max].
    return Math.max(min, Math.min(max, v));
  }

  // =========================================================
  // Player / Bullet：できるだけ getter/setter なし
  // =========================================================
  private static class Player {
    /**
     * Top-left corner, in canvas pixels.
     */
    double x, y;
    double w, h;

    Player(double x, double y, double w, double h) {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
    }
  }

  private static class Bullet {
    /**
     * The centre; vx and vy are in px/s.
     */
    double x, y;
    double vx, vy;
    double w, h;

    Bullet(double x, double y, double vx, double vy, double w, double h) {
      this.x = x;
      this.y = y;
      this.vx = vx;
      this.vy = vy;
      this.w = w;
      this.h = h;
    }
  }

  public static void main(String[] args) {
    // launch creates the instance and calls start on the JavaFX application thread.
    launch(args);
  }
}
