/*
 * Runs a four-player ball match on an M3G scene and draws its HUD, driven entirely from paint.
 * Each frame, paint switches to the match camera, measures frameDelta, steps the state machine in
 * updateMatchLogic, advances the lane sequencers and renders the world. It then draws the HUD onto
 * the renderer's image and asks for the next frame with repaint. setMatchState is the one place
 * that sets state, resets stateTimer and lays out players for each phase. Key events only write
 * static input fields and flags, mapped by the camera mode. initScene must run before buildScene,
 * which needs sceneRoot and the engine, and startMatch then opens a match in state 8.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;

public final class SceneCanvas extends Canvas 
{
    /**
     * Values of state: in 0 the clock runs and the ball is played, 1 waits for the opening, 2, 3
     * and 5 walk the players to set points, 4 counts down 5 s, 7 shows a quarter result and 8
     * shows the team intro. The switch statements use the raw numbers.
     */
    static final int STATE_PREPARE = 0;
    static final int STATE_COUNTDOWN = 1;
    static final int STATE_LINE_UP = 2;
    static final int STATE_LAUNCH = 3;
    static final int STATE_RESULT = 4;
    static final int STATE_SHOWDOWN = 5;
    private static final int STATE_FINISH = 7;
    private static final int STATE_END = 8;
    /**
     * Only setMatchState assigns this in the class, and every change also zeroes stateTimer.
     */
    int state;
    static final int SIDE_LEFT = 0;
    static final int SIDE_RIGHT = 1;
    int difficulty;
    private SceneRenderer renderer;
    private SceneAnimator engine;
    private long lastFrameTime = System.currentTimeMillis();
    AiAgent[] players;
    BallController ball;
    private NodeWrapper sceneRoot;
    private NodeWrapper sceneGroup;
    public NodeWrapper menuPlayer;
    public NodeWrapper menuBall;
    private CameraNode introCamera;
    public NodeWrapper overlayC;
    public KeyframeSequencer kf_intro;
    public KeyframeSequencer kf_end;
    /**
     * cameraPosition and the three rotations below are kept across frames, changed in place and
     * written back to their nodes by updateCameraAndCars. In each Rect the left field carries the
     * angle.
     */
    private IntVector3 cameraPosition;
    private Rect sceneRotation;
    private Rect cameraRotation;
    private NodeWrapper cameraNode;
    private NodeWrapper sceneNode;
    private CameraNode sceneCamera;
    /**
     * Camera mode 0, 1 or 2: it picks the target heading in updateCameraAndCars and how keyPressed
     * maps the four directions onto inputX and inputY.
     */
    private int mode = 2;
    /**
     * Eased each frame toward a maxSpeed; it sets how far the camera stands back, how high it sits
     * and how far sceneNode tilts.
     */
    private int speedLimit;
    /**
     * A value of 1 pins maxSpeed to 196608 until speedLimit has come down to it, after which
     * updateCameraAndCars sets it back to 0.
     */
    public int cameraMode;
    private FrameHistory sideHistory;
    private FrameHistory frontHistory;
    private FrameHistory rearHistory;
    FrameHistory roadHistory;
    private IntVector3 followPosition;
    private Rect followRotation;
    private NodeWrapper followNode;
    private Rect pivotRotation;
    private NodeWrapper pivotNode;
    private NodeWrapper sparkNode;
    private AnimationTrack sparkTrack;
    private NodeWrapper steerNode;
    private AnimationTrack steerTrack;
    private NodeWrapper boostNode;
    private AnimationTrack boostTrack;
    private NodeWrapper lightNodeA;
    private NodeWrapper lightNodeB;
    private NodeWrapper lightNodeC;
    private NodeWrapper lightNodeD;
    private AnimationTrack messageTrack;
    TextureHandle[] kits;
    AppearanceHandle[] playerAppearances;
    /**
     * Toggled by action 8. While it is on, the automatic mode changes in updateCameraAndCars,
     * setMatchState and scoreBasket are skipped or forced to mode 2.
     */
    private boolean autoMode;
    int quarter;
    private int startSide;
    /**
     * Wall-clock milliseconds cast to int; only differences between the two are used.
     */
    private int nowMillis;
    private int lastMillis;
    int frameDelta;
    int quarterTimer;
    /**
     * Total game time in ms, the sum of every clamped frameDelta. It is the time passed to
     * engine.update.
     */
    private int elapsedTime = 0;
    private int quarterDuration;
    int homeIndex = 0;
    int awayIndex = 0;
    /**
     * Score of players 0 and 1; opponentScore below is the score of players 2 and 3.
     */
    int playerScore;
    int opponentScore;
    /**
     * Milliseconds the left or right side has held the ball in state 0. At most one of the two is
     * nonzero.
     */
    private int leftHold;
    int rightHold;
    /**
     * Selection bars from 0 to 45000; only a full bar lets trySelectPlayer succeed.
     */
    private int leftBarValue;
    private int rightBarValue;
    private int stateTimer;
    /**
     * Index into players of the highlighted player, or -1 for none.
     */
    int selectedPlayer;
    /**
     * Align values for showMessage. Any other value, such as 2, centres the text and makes it
     * blink.
     */
    static final int ALIGN_LEFT = 0;
    static final int ALIGN_RIGHT = 1;
    /**
     * A one-deep message queue: currentMessage is the text on screen, pendingMessage waits for the
     * slot, pendingTrack is the effect to play once the current message ends, and nextTrack is the
     * effect that goes with the pending message; -1 means no effect.
     */
    private String currentMessage;
    private String pendingMessage = null;
    private int currentAlign;
    private int pendingAlign;
    private int messageTimer = 0;
    private int messageDuration;
    private int pendingTrack = -1;
    private int nextTrack = -1;
    boolean resumable = false;
    boolean finishTriggered = false;
    /**
     * Input shared as statics: the key handlers write the axes and flags, and hideNotify,
     * showNotify and resetInputFlags clear them.
     */
    static int inputX;
    static int inputY;
    static boolean menuKey;
    static boolean exitFlag;
    static boolean nextKey;
    static boolean quitKey;
    static boolean pauseKey;
    static boolean restartKey;
    /**
     * Attached to sound 3 in scoreBasket before it plays.
     */
    MediaEndListener endListener = new MediaEndListener();
    /**
     * The label and command of the latest type 1 command added; the label is drawn at the top and
     * a tap above Config.fontHeight fires the command.
     */
    String commandLabel;
    Command command;
    /**
     * Id of a Sprite3D whose image becomes the world background; -1 by default, and initScene only
     * copies it when the lookup finds the sprite.
     */
    static int backgroundId = -1;

    public SceneCanvas() 
    {
        setFullScreenMode(true);
    }

  public final void hideNotify() 
  {
    // Clearing every flag and both axes on hide and on show means no held key carries across a
    // change of visibility.
    resetInputFlags();
    inputY = 0;
    inputX = 0;
  }

  public final void showNotify() 
  {
    resetInputFlags();
    inputY = 0;
    inputX = 0;
  }

  
    /**
     * true selects the match view: sceneRoot and followNode get 65536, sceneGroup gets 0, the scene
     * camera is used and the background does no colour clear. false selects the intro view and
     * also sets pivotNode to 0.
     */
    final boolean applyLighting(boolean enable) 
  {
    if (enable) {
      // setRenderingFlag takes 65536 to show a node and 0 to hide it, and isRendering reports the
      // same two values, as checkBoosts tests.
      sceneRoot.setRenderingFlag(65536);
      followNode.setRenderingFlag(65536);
      sceneGroup.setRenderingFlag(0);
      SceneRenderer.setActiveCamera(sceneCamera);
      AppearanceHandle.toggleBackground(false);
      ((World)engine.group)
        .getBackground()
        .setColorClearEnable(false);
    } else {
      sceneRoot.setRenderingFlag(0);
      pivotNode.setRenderingFlag(0);
      followNode.setRenderingFlag(0);
      sceneGroup.setRenderingFlag(65536);
      SceneRenderer.setActiveCamera(introCamera);
      AppearanceHandle.toggleBackground(true);
      ((World)engine.group)
        .getBackground()
        .setColorClearEnable(true);
    }
    // Both branches return true, so paint's early return after this call is never taken.
    return true;
  }

  
    /**
     * speedLimit starts at 524288, the default maxSpeed, so the camera does not ease at the start
     * of a quarter.
     */
    private void resetCameraPose() 
  {
    cameraRotation.top = 0;
    cameraRotation.width = 0;
    cameraRotation.height = 65536;
    cameraRotation.left = 0;
    sceneRotation.top = 65536;
    sceneRotation.width = 0;
    sceneRotation.height = 0;
    // 85786 is the tilt updateCameraAndCars gives sceneRotation when speedLimit equals 524288.
    sceneRotation.left = 85786;
    autoMode = false;
    mode = 2;
    speedLimit = 524288;
    cameraMode = 0;
    followRotation.top = 0;
    followRotation.width = 0;
    followRotation.height = 65536;
    followRotation.left = 0;
    pivotRotation.top = 0;
    pivotRotation.width = 65536;
    pivotRotation.height = 0;
    pivotRotation.left = 0;
  }

  
    /**
     * Stores the camera mode that updateCameraAndCars and keyPressed read; an equal value returns
     * without change.
     */
    private void setMode(int newMode) 
  {
    if (mode == newMode)
      return; 
    mode = newMode;
  }

  
    /**
     * Moves the point (x, y) by the offset (offsetX, offsetY) turned through angle: out.x = x -
     * offsetX·sin - offsetY·cos and out.y = y + offsetX·cos - offsetY·sin, with the products taken
     * by FixedMath.mulInt; z is copied unchanged.
     */
    private static void placeAt(IntVector3 out, int x, int y, int z, int offsetX, int offsetY, int angle) {
    int s = FixedMath.sinDeg(angle);
    int c = FixedMath.cosDeg(angle);
    out.x = x - FixedMath.mulInt(offsetX, s) - FixedMath.mulInt(offsetY, c);
    out.y = y + FixedMath.mulInt(offsetX, c) - FixedMath.mulInt(offsetY, s);
    out.z = z;
  }

    
    /**
     * While a player is selected, the front and rear lane points are pushed into their histories each
     * frame. The side history only records while the ball's current player is the selected one. With
     * no selection all three are cleared.
     */
    private void updateHighlight() {
    if (selectedPlayer >= 0) {
      AiAgent sn = players[selectedPlayer];
      // BallController.scratch is a shared scratch vector, overwritten before each push.
      placeAt(BallController.scratch, sn.position.x, sn.position.y, sn.activeLanes.results[3].z + 49152, sn.activeLanes.results[3].x, sn.activeLanes.results[3].y, sn.heading.left - 102943);
      frontHistory.push(BallController.scratch);
      // The rear point uses lane result 4 where the front point uses result 3; both are raised by
      // 49152 and turned by the player's heading minus 102943.
      placeAt(BallController.scratch, sn.position.x, sn.position.y, sn.activeLanes.results[4].z + 49152, sn.activeLanes.results[4].x, sn.activeLanes.results[4].y, sn.heading.left - 102943);
      rearHistory.push(BallController.scratch);
      if (ball.targetIndex == selectedPlayer) {
        if (sn.isLeader()) {
          // A leader carrying the ball records a point offset from the ball by the sequencer's
          // first result, turned by the heading of the player indexed by ball.mode; otherwise the
          // ball position itself is recorded.
          placeAt(BallController.scratch, ball.position.x, ball.position.y, ball.sequencer.results[0].z, ball.sequencer.results[0].x, ball.sequencer.results[0].y, players[ball.mode].heading.left - 102943);
          sideHistory.push(BallController.scratch);
        } else {
          sideHistory.push(ball.position);
        }
      } else {
        sideHistory.reset();
      } 
    } else {
      sideHistory.reset();
      frontHistory.reset();
      rearHistory.reset();
    } 
  }

  
  /**
   * Points pivotNode from players[0] toward the ball relative to the camera: the angle to the ball
   * minus cameraRotation.left. With the camera at heading 0 it takes the raw angle. Returns early
   * when the scene has no pivot node.
   */
  private void updateTarget() {
    if (pivotNode == null) {
      return;
    }
    // The pivot is shown only in state 0 with a nonzero ball phase.
    if (state == 0 && ball.mode != 0) {
      pivotRotation.left = players[0].angleTo(ball.position) - cameraRotation.left;
      pivotNode.setOrientation2(pivotRotation);
      pivotNode.setRenderingFlag(65536);
    } else {
      pivotNode.setRenderingFlag(0);
    } 
  }

  
    /**
     * Runs every frame in states 0 to 5 and 8. It picks a maxSpeed for the ball phase, eases
     * speedLimit toward it, then puts the camera behind the ball holder, or the loose ball, at a
     * distance and height set by speedLimit. followNode is moved onto players[0] and spun.
     */
    private void updateCameraAndCars() {
    int maxSpeed = 524288;
    int offset = 0;
    // Ball phase 4 gives 393216. A holder (phase 0 to 3) in state 6, 9, 10, 11 or 20 gives 196608
    // and cancels cameraMode 1. Anything else keeps 524288.
    if (ball.mode == 4) {
      maxSpeed = 393216;
    } else if (ball.mode >= 0 && ball.mode <= 3) {
      int holder = ball.mode;
      if (players[holder].state == 9 || players[holder].state == 10 || players[holder].state == 11 || players[holder].state == 6) {
        maxSpeed = 196608;
        cameraMode = 0;
      } else if (players[holder].state == 20) {
        maxSpeed = 196608;
        cameraMode = 0;
      } 
    } 
    if (cameraMode == 1) {
      maxSpeed = 196608;
      if (speedLimit <= maxSpeed) {
        cameraMode = 0;
      }
    } 
    // At 50 ms a frame the step is 50 × 524288 / 1024 = 25600, so a swing from 524288 down to
    // 196608 (327680) takes 13 frames. frameDelta is at most 250, so the product stays within int
    // range.
    int speedStep = App.canvas.frameDelta * 524288 / 1024;
    // Within one step of the target it snaps onto it, so speedLimit settles exactly on maxSpeed.
    if (speedLimit < maxSpeed - speedStep) {
      speedLimit += speedStep;
    } else if (speedLimit > maxSpeed + speedStep) {
      speedLimit -= speedStep;
    } else {
      speedLimit = maxSpeed;
    } 
    // Tilt grows as speedLimit drops: 17157 × (524288 - speedLimit) / 524288 is added to the base
    // 85786, so the full 524288 adds nothing.
    sceneRotation.left = 85786 + FixedMath.divInt(FixedMath.mulInt(524288 - 
        speedLimit, 17157), 524288);
    // Without auto mode the camera side follows the holder in state 0: phase 0 or 1 gives mode 1,
    // and phase 2 or 3 gives mode 0.
    if (!autoMode && state == 0 && 
      ball.mode >= 0 && ball.mode <= 3) {
      setMode((ball.mode < 2) ? 1 : 0);
    }
    // Spins followNode by 205 per ms; at 50 ms a frame that is 10250 a frame, whatever the state.
    followRotation.left += frameDelta * 205;
    followPosition.x = players[0].position.x;
    followPosition.y = players[0].position.y;
    if (ball.mode >= 0 && ball.mode <= 3) {
      int holder = ball.mode;
      cameraPosition.x = players[holder].position.x;
      cameraPosition.y = players[holder].position.y;
      // Holder state 7 shifts the camera and follow point forward along the holder's heading by
      // 49152 scaled by tick; state 23 shifts both back by the same amount.
      if (players[holder].state == 7) {
        int amount = FixedMath.mulInt(49152, players[holder].tick);
        int dx = FixedMath.mulInt(amount, FixedMath.cosDeg(players[holder].heading.left));
        int dy = FixedMath.mulInt(amount, FixedMath.sinDeg(players[holder].heading.left));
        cameraPosition.x += dx;
        cameraPosition.y += dy;
        followPosition.x += dx;
        followPosition.y += dy;
      } else if (players[holder].state == 23) {
        int amount = FixedMath.mulInt(49152, players[holder].tick);
        int dx = FixedMath.mulInt(amount, FixedMath.cosDeg(players[holder].heading.left));
        int dy = FixedMath.mulInt(amount, FixedMath.sinDeg(players[holder].heading.left));
        cameraPosition.x -= dx;
        cameraPosition.y -= dy;
        followPosition.x -= dx;
        followPosition.y -= dy;
      } 
    } else {
      cameraPosition.x = ball.position.x;
      cameraPosition.y = ball.position.y;
    } 
    // Height is the ball's z, never below 131072, plus 98304 × speedLimit / 524288: the full
    // 524288 adds 98304, and 196608 adds three eighths of it, 36864.
    cameraPosition.z = (ball.position.z < 131072) ? 131072 : ball.position.z;
    cameraPosition.z += FixedMath.divInt(FixedMath.mulInt(98304, speedLimit), 524288);
    int targetHeading;
    switch (mode) {
      case 0:
        targetHeading = 86559;
        break;
      case 1:
        targetHeading = -86559;
        break;
      case 2:
        targetHeading = 0;
        break;
      default:
        targetHeading = cameraRotation.left;
        break;
    } 
    // ease the camera heading towards the target heading
    cameraRotation.left += (targetHeading - cameraRotation.left) / 8;
    // The camera then backs off by speedLimit along heading + 102943, so a larger speedLimit puts
    // it further from the point it watches.
    cameraPosition.x -= FixedMath.mulInt(speedLimit, FixedMath.cosDeg(cameraRotation.left + 102943));
    cameraPosition.y -= FixedMath.mulInt(speedLimit, FixedMath.sinDeg(cameraRotation.left + 102943));
    // Keeps the camera x within -1179648 to 1179648 and its y at or above -753664.
    if (cameraPosition.x < -1179648)
      cameraPosition.x = -1179648; 
    if (cameraPosition.x > 1179648)
      cameraPosition.x = 1179648; 
    if (cameraPosition.y < -753664)
      cameraPosition.y = -753664; 
    // These writes apply the values changed above to the nodes; nothing reaches the scene before
    // this point.
    cameraNode.setTranslation2(cameraPosition);
    cameraNode.setOrientation2(cameraRotation);
    sceneNode.setOrientation2(sceneRotation);
    followNode.setTranslation2(followPosition);
    followNode.setOrientation2(followRotation);
  }

  
    /**
     * Draws the HUD over the rendered frame: corner and centre images, the two selection bars, one
     * mark per quarter, the clock, both scores, the sliding message, then an overlay picked by
     * state.
     */
    private void drawHud(Graphics graphics) {
    graphics.drawImage(App.images[1], 0, 0, 4 | 0x10);
    graphics.drawImage(App.images[4], App.screenWidth, 0, 8 | 0x10);
    graphics.drawImage(App.images[5], App.contentCenterX, 0, 1 | 0x10);
    int barTop = 19;
    int barWidth = 24;
    int barHeight = 3;
    graphics.setColor(2254489);
    // Bar length is 24 × value / 45000 px: a full bar is 24 px and 22500 gives 12 px.
    graphics.fillRect(0, 19, 24 * leftBarValue / 45000, 3);
    graphics.fillRect(App.screenWidth - 24, 19, 24 * rightBarValue / 45000, 3);
    graphics.setFont(App.largeFont);
    graphics.setColor(16711680);
    for (int i = 0; i < quarter; i++) {
      // One 4x4 square per quarter, 14 px apart, starting 23 px right of image 5's left edge. Quarter 3
      // draws at +23, +37 and +51.
      graphics.fillRect(App.contentCenterX - App.images[5].getWidth() / 2 + 23 + i * 14, 23, 4, 4);
    }
    graphics.setColor(16777215);
    graphics.drawString(App.formatTime(quarterTimer), App.contentCenterX, -1, 1 | 0x10);
    int scoreInset = 12;
    // Only at a decided match end (state 7, quarter 4 or later) are the scores coloured: the
    // higher in 16760832, the lower in 10526880. Otherwise both use the colour set just before.
    if (state == 7 && quarter >= 4 && playerScore != opponentScore) {
      graphics.setColor((state == 7 && quarter >= 4 && playerScore > opponentScore) ? 16760832 : 10526880);
      graphics.drawString(App.padTwoDigits(playerScore), 12, -1, 1 | 0x10);
      graphics.setColor((state == 7 && quarter >= 4 && opponentScore > playerScore) ? 16760832 : 10526880);
      graphics.drawString(App.padTwoDigits(opponentScore), App.screenWidth - 12, -1, 1 | 0x10);
    } else {
      graphics.drawString(App.padTwoDigits(playerScore), 12, -1, 1 | 0x10);
      graphics.drawString(App.padTwoDigits(opponentScore), App.screenWidth - 12, -1, 1 | 0x10);
    } 
    graphics.setColor(16777215);
    if (messageTimer > 0 && currentMessage != null) {
      // slide the message in and out over 250 ms
      int msgOffset;
      if (messageTimer < 250) {
        msgOffset = (250 - messageTimer) * App.largeFontHeight / 250;
      } else if (messageTimer > messageDuration - 250) {
        msgOffset = (messageTimer - messageDuration + 250) * App.largeFontHeight / 250;
      } else {
        msgOffset = 0;
      } 
      // Align 0 draws at the left edge, 1 at the right edge, and any other value centred and
      // blinking: shown while messageTimer / 300 is even, so 300 ms on and 300 ms off.
      switch (currentAlign) {
        case 0:
          graphics.drawString(currentMessage, 0, App.screenHeight - App.largeFontHeight + msgOffset, 4 | 0x10);
          break;
        case 1:
          graphics.drawString(currentMessage, App.screenWidth, App.screenHeight - App.largeFontHeight + msgOffset, 8 | 0x10);
          break;
        default:
          if (messageTimer / 300 % 2 == 0) {
            ScrollPanel.drawDarkText(graphics, currentMessage, App.contentCenterX, App.screenHeight - App.largeFontHeight + msgOffset, 1 | 0x10);
          }
          break;
      } 
    } 
    switch (state) {
      case 0:
        // In state 0 a running message hides both the hold clock and the holder's name.
        if (messageTimer > 0) {
          break;
        }
        if (leftHold > 0) {
          // The hold clock counts down from 24500: after 10000 ms held it shows the time for
          // 14500.
          graphics.drawString(App.formatTime(24500 - leftHold), 0, App.screenHeight - App.largeFontHeight, 4 | 0x10);
        } else if (rightHold > 0) {
          graphics.drawString(App.formatTime(24500 - rightHold), App.screenWidth, App.screenHeight - App.largeFontHeight, 8 | 0x10);
        } 
        if (ball.mode >= 0 && ball.mode <= 3) {
          int holder = ball.mode;
          int height = App.images[1].getHeight();
          // Holders 0 and 1 are named at the left just under image 1, and holders 2 and 3 at the
          // right.
          if (holder < 2) {
            graphics.drawString(players[holder].playerName, 0, height, 4 | 0x10);
            break;
          } 
          graphics.drawString(players[holder].playerName, App.screenWidth, height, 8 | 0x10);
        } 
        break;
      
      case 4:
        // Counts (5500 - stateTimer) / 1000 down from 5 to 0. At stateTimer 1200 it shows "- 4 -",
        // and state 4 moves on at 5000 ms.
        ScrollPanel.drawDarkText(graphics, new StringBuffer().append("- ").append((5500 - stateTimer) / 1000).append(" -").toString(), App.contentCenterX, App.screenHeight - App.largeFontHeight, 1 | 0x10);
        break;
      
      case 7:
        // Quarters 1 to 3 show optionLabels[quarter - 1]; from quarter 4 a tie shows message 64 and a win
        // shows the winning team name.
        if (quarter < 4) {
          drawPanel(graphics, GameData.optionLabels[quarter - 1]);
        } else if (playerScore == opponentScore) {
          drawPanel(graphics, Messages.messages[64]);
        } else if (stateTimer > 3000 || stateTimer / 300 % 2 == 0) {
          ScrollPanel.drawDarkText(graphics, App.teamNames[(playerScore > opponentScore) ? homeIndex : awayIndex], App.contentCenterX, 60, 1 | 0x10);
        } 
        // Message 65 is drawn along the bottom in the small font in every state-7 frame.
        String label = Messages.messages[65];
        graphics.setFont(App.smallFont);
        ScrollPanel.drawDarkText(graphics, label, App.contentCenterX, App.screenHeight - App.smallFontHeight, 1 | 0x10);
        break;
      
      case 8:
        {
          // After 2 s both columns slide off sideways; barOffset grows from 0 to screenWidth over
          // 2000 ms. At stateTimer 3000 with width 240 it is 120, and state 8 ends at 4000 ms.
          int barOffset = (stateTimer > 2000) ? ((stateTimer - 2000) * App.screenWidth / 2000) : 0;
          int lineHeight = App.largeFontHeight;
          // Seven lines are centred by starting three and a half line heights above
          // contentCenterY: home team and players 0 and 1 at the left, message 66 in the middle,
          // away team and players 2 and 3 at the right.
          int y0 = App.contentCenterY - 3 * lineHeight - App.largeFontHeight / 2;
          int leftX = 10 - barOffset;
          int rightX = App.screenWidth - 10 + barOffset;
          graphics.setFont(App.largeFont);
          ScrollPanel.drawDarkText(graphics, App.teamNames[homeIndex], leftX, y0, 4 | 0x10);
          int y1 = y0 + lineHeight;
          graphics.setFont(App.mediumFont);
          ScrollPanel.drawDarkText(graphics, players[0].playerName, leftX, y1, 4 | 0x10);
          int y2 = y1 + lineHeight;
          ScrollPanel.drawDarkText(graphics, players[1].playerName, leftX, y2, 4 | 0x10);
          int y3 = y2 + lineHeight;
          graphics.setFont(App.largeFont);
          ScrollPanel.drawDarkText(graphics, Messages.messages[66], App.contentCenterX, y3, 1 | 0x10);
          int y4 = y3 + lineHeight;
          ScrollPanel.drawDarkText(graphics, App.teamNames[awayIndex], rightX, y4, 8 | 0x10);
          int y5 = y4 + lineHeight;
          graphics.setFont(App.mediumFont);
          ScrollPanel.drawDarkText(graphics, players[2].playerName, rightX, y5, 8 | 0x10);
          int y6 = y5 + lineHeight;
          ScrollPanel.drawDarkText(graphics, players[3].playerName, rightX, y6, 8 | 0x10);
          int y7 = y6 + lineHeight;
          // The bottom prompt appears once the columns start sliding.
          if (stateTimer > 2000) {
            String label1 = Messages.messages[67];
            graphics.setFont(App.smallFont);
            ScrollPanel.drawDarkText(graphics, label1, App.contentCenterX, App.screenHeight - App.smallFontHeight, 1 | 0x10);
          } 
          break;
        }
    } 
  }

  
  // Word-wraps the text to the screen width and draws it centered on a panel.
  private static void drawPanel(Graphics graphics, String text) {
    int lineStart = 0;
    Vector lines = new Vector();
    // Each outer pass handles one newline-separated paragraph. The loop variable restarts at
    // lineStart, which points past the paragraph's newline.
    for (int pos = 0; pos < text.length(); pos = lineStart)
    {
      // 10 is the newline character, and 32 below is the space.
      int newline = text.indexOf(10, pos);
      
      if (newline < 0) {
        newline = text.length();
      }
      
      while (pos < newline) {
        int space = text.indexOf(32, pos);
        
        if (space < 0) {
          space = text.length();
        }
        
        if (newline < space) {
          space = newline;
        }
        
        // When the text from lineStart to the end of the next word is wider than screenWidth - 10,
        // the line is cut before that word, at pos, and that word starts the next line.
        if (App.largeFont.stringWidth(text.substring(lineStart, space)) > App.screenWidth - 10) {
          lines.addElement(text.substring(lineStart, pos));
          lineStart = pos;
        } 
        pos = space + 1;
      } 
      // What is left of the paragraph becomes its last line, and lineStart steps over the newline.
      lines.addElement(text.substring(lineStart, newline));
      lineStart = newline + 1;
    } 
    int lineCount = lines.size();
    int maxWidth = 0;
    for (int idx = 0; idx < lineCount; idx++) {
      
      int w = App.largeFont.stringWidth((String)lines.elementAt(idx));
      if (maxWidth < w)
        maxWidth = w; 
    } 
    graphics.setFont(App.largeFont);
    int blockHeight = App.largeFontHeight * lineCount;
    // The panel is as wide as the widest line and as tall as all the lines, centred on the screen.
    App.drawPanel(graphics, (App.screenWidth - maxWidth) / 2, (App.screenHeight - blockHeight) / 2, maxWidth, blockHeight);
    int centerX = App.contentCenterX;
    // Text starts half the block height above contentCenterY, so the lines sit inside the panel.
    int y = App.contentCenterY - lineCount * App.largeFontHeight / 2;
    for (int k = 0; k < lineCount; k++) {
      ScrollPanel.drawDarkText(graphics, (String)lines.elementAt(k), centerX, y, 0x10 | 1);
      y += App.largeFontHeight;
    } 
  }

  
  /**
   * Measures the ms since the previous frame into frameDelta and adds it to elapsedTime, which
   * feeds the animation engine.
   */
  final void updateFrameDelta() {
    nowMillis = (int)System.currentTimeMillis();
    // A frame lasts at least 50 ms, the frame the game is tuned for: the players and the ball
    // move a step a frame, and the slides step by frameDelta * width / 300, which rounds the 1 ms
    // frames of a fast host down to no step at all.
    if (nowMillis - lastMillis >= 0 && nowMillis - lastMillis < 50) {
      try {
        Thread.sleep(50 - (nowMillis - lastMillis));
      } catch (InterruptedException ignored) {}
      nowMillis = (int)System.currentTimeMillis();
    }
    // The clamp keeps frameDelta in 0 to 250: a clock that goes back gives 0, and paint then skips
    // game logic, while a long stall counts as only 250 ms.
    frameDelta = nowMillis - lastMillis;
    if (frameDelta < 0) {
      frameDelta = 0;
    } else if (frameDelta > 250) {
      frameDelta = 250;
    } 
    lastMillis = nowMillis;
    elapsedTime += frameDelta;
  }

  
  final void updateScene() {
    // The lock matches releaseScene, so engine is not nulled during the update.
    synchronized (this) {
      engine.update(elapsedTime);
    }
    if (ball != null) {
      // The ball node is aligned to sceneCamera before each render.
      ball.node.alignTo(sceneCamera);
      // Horizon height grows with the ball's z. With screenHeight 240 the factor is 185, so z
      // 458500 gives 10 + 92 = 102.
      SceneRenderer.drawHorizon(10 + ball.position.z * (185 * App.screenHeight / 240) / 917000);
    } 
    SceneRenderer.render();
  }

    
  /**
   * Advances the lane sequencers of all four players and the ball's sequencer by frameDelta,
   * except in states 7 and 8, where updateMatchLogic does not step them either.
   */
  private void updateSpeedTimers() {
    if (state == 7 || state == 8) {
      return;
    }
    players[0].activeLanes.advance(frameDelta);
    players[1].activeLanes.advance(frameDelta);
    players[2].activeLanes.advance(frameDelta);
    players[3].activeLanes.advance(frameDelta);
    ball.sequencer.advance(frameDelta);
  }

  
  /**
   * Game logic runs from paint: the repaint() at the end asks for the next frame. Logic is skipped
   * for a zero delta and everything but drawing is skipped while paused. Any exception drops the
   * rest of the frame, and the next frame is still asked for.
   */
  public final void paint(Graphics graphics) {
    try {
      if (!applyLighting(true))
        return; 
      if (!App.paused) {
        System.currentTimeMillis();
        updateFrameDelta();
        if (frameDelta > 0) {
          updateMatchLogic();
          updateSpeedTimers();
        } 
        System.currentTimeMillis();
        updateScene();
      } 
      // The HUD is drawn into the renderer's image, which is then copied to the screen at 0, 0
      // with anchor 20 (top, left).
      Image image = SceneRenderer.getImage();
      Graphics graphics1 = image.getGraphics();
      SceneRenderer.setClipToBuffer(graphics1);
      drawHud(graphics1);
      // With Config.isChinese the command label is drawn into the image before the copy, laid out
      // at one font height per character. Otherwise it is drawn on the screen after the copy, top
      // centre (anchor 17).
      if (Config.isChinese) {
        SceneRenderer.setClipToViewport(graphics1);
        graphics1.setFont(Config.font);
        graphics1.setColor(0);
        if (commandLabel != null) {
          int textHeight = Config.font.getHeight() * commandLabel.length();
          ScreenUtil.drawCenteredText(graphics1, commandLabel, Config.screenHeight, (Config.screenWidth - textHeight) / 2, Config.fontHeight);
        } 
      } 
      ScreenUtil.drawImage(graphics, image, 0, 0, 20);
      if (!Config.isChinese) {
        graphics.setFont(Config.font);
        graphics.setColor(0);
        if (commandLabel != null)
          graphics.drawString(commandLabel, Config.screenWidth / 2, 1, 17); 
      } 
      System.currentTimeMillis();
      long frameTime = System.currentTimeMillis() - lastFrameTime;
      lastFrameTime = System.currentTimeMillis();
      repaint();
    }
    catch (Exception ignored) {
      repaint();
    }
  } 

  /**
   * A type 1 command (Command.SCREEN) is remembered with its label for drawing and for taps; a
   * later one replaces it. Other types are only registered.
   */
  public void addCommand(Command command) {
    super.addCommand(command);
    switch (command.getCommandType()) {
      case 1:
        commandLabel = command.getLabel();
        this.command = command;
        break;
    } 
  }

  /**
   * Clears the six key flags but not inputX and inputY; hideNotify and showNotify zero the axes as
   * well.
   */
  static void resetInputFlags() {
    restartKey = false;
    pauseKey = false;
    quitKey = false;
    nextKey = false;
    exitFlag = false;
    menuKey = false;
  }

  /**
   * A tap in the strip above Config.fontHeight fires the remembered command through
   * App.instance.commandAction; all other taps are ignored.
   */
  protected final void pointerPressed(int x, int y) {
    if (y < Config.fontHeight && command != null)
      App.instance.commandAction(command, this); 
  }

  
  protected final void keyPressed(int keyCode) {
    int update = 0;
    // directions are mapped according to the current camera mode
    switch (KeyBindingMenu.keyToActionIndex(this, keyCode)) {
      case 0:
        if (mode == 2) {
          inputY = -1;
        } else if (mode == 1) {
          inputX = 1;
        } else if (mode == 0) {
          inputX = -1;
        } 
        break;
      case 1:
        if (mode == 2) {
          inputY = 1;
        } else if (mode == 1) {
          inputX = -1;
        } else if (mode == 0) {
          inputX = 1;
        } 
        break;
      case 2:
        if (mode == 2) {
          inputX = 1;
        } else if (mode == 1) {
          inputY = 1;
        } else if (mode == 0) {
          inputY = -1;
        } 
        break;
      case 3:
        if (mode == 2) {
          inputX = -1;
        } else if (mode == 1) {
          inputY = -1;
        } else if (mode == 0) {
          inputY = 1;
        } 
        break;
      case 4:
        menuKey = true;
        break;
      case 5:
        nextKey = true;
        break;
      case 6:
        quitKey = true;
        break;
      case 7:
        pauseKey = true;
        break;
      case 8:
        // Turning auto mode off picks mode 1 for players 0 and 1 and mode 0 for players 2 and 3.
        autoMode = !autoMode;
        setMode(autoMode ? 2 : ((ball.targetIndex < 2) ? 1 : 0));
        break;
      case 9:
        restartKey = true;
        break;
    } 
  }

  
  protected final void keyReleased(int keyCode) {
    int unused = 0;
    // Each release zeroes the axis its press set in the current mode. Case 2 falls into case 3, so
    // actions 2 and 3 both zero inputX in mode 2 and inputY in modes 0 and 1.
    int action = KeyBindingMenu.keyToActionIndex(this, keyCode);
    switch (action) {
      case 0:
        if (mode == 2) {
          inputY = 0;
        } else {
          inputX = 0;
        } 
        break;
      case 1:
        if (mode == 2) {
          inputY = 0;
        } else {
          inputX = 0;
        } 
        break;
      case 2:
        if (mode == 2) {
          inputX = 0;
        }
      case 3:
        if (mode == 2) {
          inputX = 0;
          break;
        } 
        inputY = 0;
        break;
    } 
  }

  
  /**
   * Clears both scores, the selection and the finish effects, then enters state 8. That case sets
   * the quarter length and line-up and starts the match at quarter 0.
   */
  final void startMatch(int difficultyLevel) {
    resumable = false;
    difficulty = difficultyLevel;
    opponentScore = 0;
    playerScore = 0;
    clearWinner();
    resetCarInputs();
    setMatchState(8);
  }

    
  /**
   * stateTimer, the message queue and the effect timers advance in every state. States 7 and 8
   * return before the players and ball are stepped, while states 0 to 5 fall through to the shared
   * step at the end.
   */
  private void updateMatchLogic() {
    stateTimer += frameDelta;
    updateMessage();
    checkBoosts();
    checkSpecialEffects();
    switch (state) {
      case 0:
        // The quarter clock runs down only in state 0.
        quarterTimer -= frameDelta;
        if (ball.mode >= 0 && ball.mode <= 3 || ball.mode == 5) {
          // Players 0 and 1 count toward leftHold and players 2 and 3 toward rightHold; holding either
          // side for 24 s changes the state. Only the side that holds keeps counting, and any
          // other ball phase clears both counters.
          if (ball.targetIndex < 2) {
            leftHold += frameDelta;
            rightHold = 0;
            // The left side past the limit hands play to state 3 and queues message 69 centred
            // with no effect; the right side enters state 2 with no message.
            if (leftHold > 24000) {
              setMatchState(3);
              showMessage(Messages.messages[69], 2, -1);
            } 
          } else {
            rightHold += frameDelta;
            leftHold = 0;
            if (rightHold >= 24000) {
              setMatchState(2);
            }
          } 
        } else {
          rightHold = 0;
          leftHold = 0;
        } 
        // When the quarter timer runs out the quarter ends in state 7, except while ball.mode is 4 or 6
        // or the current player's state is 9, 10, 11 or 20. The timer then stays at 0 and the check
        // repeats every frame.
        if (quarterTimer <= 0) {
          quarterTimer = 0;
          int proceed = 1;
          if (ball.mode == 4 || ball.mode == 6) {
            proceed = 0;
          } else if (ball.mode >= 0 && ball.mode <= 3) {
            int holderState = players[ball.targetIndex].state;
            if (holderState == 9 || holderState == 10 || holderState == 11 || holderState == 20) {
              proceed = 0;
            }
          } 
          if (proceed != 0) {
            setMatchState(7);
            return;
          } 
        } 
        // Both bars refill at one unit per ms up to 45000. trySelectPlayer needs a full bar and
        // empties it, so each side can select at most once every 45 s.
        leftBarValue += frameDelta;
        if (leftBarValue > 45000)
          leftBarValue = 45000; 
        rightBarValue += frameDelta;
        if (rightBarValue > 45000)
          rightBarValue = 45000; 
        break;
      
      case 1:
        finishTriggered = false;
        // Play starts once player 2's tick reaches 32768. startSide is drawn at random only in quarter 1
        // and after quarter 4; quarters 2 to 4 reuse the stored side.
        if (players[2].tick >= 32768) {
          if (quarter < 2 || quarter > 4) {
            startSide = App.randomInt(2);
          }
          
          // startSide 0 gives ball phase 0 and a chase by player 1; 1 gives phase 2 and a chase by
          // player 3.
          if (startSide == 0) {
            ball.setMode(0);
            ball.startChase(1);
          } else {
            ball.setMode(2);
            ball.startChase(3);
          } 
          setMatchState(0);
        } 
        break;
      case 2:
        // Until player 1 leads, a holder is told to attackTarget(1), or with the ball loose player
        // 1 aims at it. Once player 1 leads it is sent to (-983040, 0).
        if (players[1].isLeader()) {
          players[1].aimPoint.x = -983040;
          players[1].aimPoint.y = 0;
          // The state changes only when all four players are within catchRadius of their targets,
          // compared as squared distances.
          if (App.distanceSquared(players[0].position, players[0].aimPoint) <= GameData.catchRadius && App.distanceSquared(players[1].position, players[1].aimPoint) <= GameData.catchRadius && App.distanceSquared(players[2].position, players[2].aimPoint) <= GameData.catchRadius && App.distanceSquared(players[3].position, players[3].aimPoint) <= GameData.catchRadius) {
            setMatchState(4);
          }
        } else if (ball.mode >= 0 && ball.mode <= 3) {
          players[ball.mode].attackTarget(1);
        } else {
          players[1].aimPoint.x = ball.position.x;
          players[1].aimPoint.y = ball.position.y;
        } 
        break;
      
      case 3:
        // Mirror of state 2 for player 3: once it leads it is sent to (983040, 0), and when
        // everyone has arrived it gets attackTarget(2) and play resumes in state 0.
        if (players[3].isLeader()) {
          players[3].aimPoint.x = 983040;
          players[3].aimPoint.y = 0;
          if (App.distanceSquared(players[0].position, players[0].aimPoint) <= GameData.catchRadius && App.distanceSquared(players[1].position, players[1].aimPoint) <= GameData.catchRadius && App.distanceSquared(players[2].position, players[2].aimPoint) <= GameData.catchRadius && App.distanceSquared(players[3].position, players[3].aimPoint) <= GameData.catchRadius) {
            players[3].attackTarget(2);
            setMatchState(0);
          } 
        } else if (ball.mode >= 0 && ball.mode <= 3) {
          players[ball.mode].attackTarget(3);
        } else {
          players[3].aimPoint.x = ball.position.x;
          players[3].aimPoint.y = ball.position.y;
        } 
        break;
      
      case 4:
        // setMatchState(0) zeroes stateTimer, so the 5000 ms check below cannot also fire in the
        // same frame.
        if (!players[1].isLeader()) {
          setMatchState(0);
        }
        // Leaves for state 0 as soon as player 1 is no longer leader; otherwise moves to state 5
        // after 5 s.
        if (stateTimer > 5000) {
          setMatchState(5);
          showMessage(Messages.messages[68], 2, -1);
        } 
        break;
      
      case 5:
        // Like state 3, but player 3's point is (-32768, 524288); setMatchState(5) gave the other
        // three their points.
        if (players[3].isLeader()) {
          players[3].aimPoint.x = -32768;
          players[3].aimPoint.y = 524288;
          if (App.distanceSquared(players[0].position, players[0].aimPoint) <= GameData.catchRadius && App.distanceSquared(players[1].position, players[1].aimPoint) <= GameData.catchRadius && App.distanceSquared(players[2].position, players[2].aimPoint) <= GameData.catchRadius && App.distanceSquared(players[3].position, players[3].aimPoint) <= GameData.catchRadius) {
            players[3].attackTarget(2);
            setMatchState(0);
          } 
        } else if (ball.mode >= 0 && ball.mode <= 3) {
          players[ball.mode].attackTarget(3);
        } else {
          players[3].aimPoint.x = ball.position.x;
          players[3].aimPoint.y = ball.position.y;
        } 
        break;
      
      // The menu and next keys are not cleared here; setMatchState(7) cleared them on entry.
      case 7:
        if (menuKey || nextKey) {
          // Menu or next calls App.pauseScreen.refresh and hides the finish effects; state stays
          // 7.
          App.pauseScreen.refresh();
          resetCarInputs();
          return;
        } 
        // From quarter 4 with a winner, the steer track loops for the first 3 s. The win sound plays
        // once per result, because finishTriggered is reset only by the countdown state.
        if (quarter >= 4 && playerScore != opponentScore) {
          int steerValue = steerTrack.getProgress();
          // While stateTimer is under 3 s, steer progress past 65536 is wound back by 65536 so the
          // track loops; after that it runs past its end.
          if (stateTimer < 3000 && steerValue > 65536) {
            steerTrack.setProgress(steerValue - 65536);
            steerTrack.activate();
          } 
          if (playerScore > opponentScore) {
            if (!finishTriggered) {
              SoundPlayer.closeAll();
              SoundPlayer.prefetch(4);
              SoundPlayer.play(4);
              finishTriggered = true;
            } 
            int boostValue = boostTrack.getProgress();
            if (boostValue > 65536) {
              // The boost loops at a new random spot until stateTimer reaches ten times the track
              // length, then it is hidden. At difficulty 1 with stats[0] at most 2 it keeps
              // looping.
              if (stateTimer >= boostTrack.getLength() * 10 && (difficulty != 1 || SettingsForm.stats[0] > 2)) {
                boostNode.setRenderingFlag(0);
              } else {
                boostTrack.setProgress(boostValue - 65536);
                boostTrack.activate();
                spawnParticles();
              } 
            } 
          } else if (!finishTriggered) {
            SoundPlayer.closeAll();
            SoundPlayer.prefetch(5);
            SoundPlayer.play(5);
            finishTriggered = true;
          } 
        } 
        return;
      case 8:
        // The intro lasts 4000 ms. Only the camera moves; the players and ball are not stepped.
        if (stateTimer >= 4000) {
          setMatchState(1);
        }
        updateCameraAndCars();
        return;
    } 
    // States 0 to 5 end here: the players step in index order, then the ball, the camera, the
    // highlight histories and the pivot.
    players[0].step();
    players[1].step();
    players[2].step();
    players[3].step();
    ball.updatePhysics();
    updateCameraAndCars();
    updateHighlight();
    updateTarget();
  }

  
  /**
   * Resets stateTimer and hides and stops the spark effect on every change. Cases 8 and 1 share a
   * body: 8 sets quarter to -1 and falls through, so startMatch ends with quarter 0. The 4000 ms later
   * switch to state 1 makes it quarter 1. In quarters 2 to 4 case 1 calls setMatchState again with 2 or 3,
   * so state 1 is never kept in those quarters.
   */
  final void setMatchState(int newState) {
    state = newState;
    stateTimer = 0;
    if (sparkNode != null) {
      sparkNode.setRenderingFlag(0);
    }
    if (sparkTrack != null) {
      sparkTrack.deactivate();
    }
    switch (state) {
      case 0:
        // Entering play jitters the targets of players 1 to 3; player 0 is left as it is.
        players[1].jitterTarget();
        players[2].jitterTarget();
        players[3].jitterTarget();
        break;
      
      case 8:
        quarter = -1;
        // Difficulty 0 uses SettingsForm.savedCount minutes per quarter and any other difficulty
        // savedTotal.
        quarterDuration = ((difficulty == 0) ? SettingsForm.savedCount : SettingsForm.savedTotal) * 60000;
        // fall through
      case 1:
        clearWinner();
        clearMessage();
        quarter++;
        // Quarters past 4 get half the time. For example, a saved count of 3 gives quarterDuration 180000
        // ms, so quarter 5 gets 90000.
        quarterTimer = (quarter <= 4) ? quarterDuration : (quarterDuration / 2);
        // Every quarter starts with both bars full and no hold time.
        rightBarValue = 45000;
        leftBarValue = 45000;
        rightHold = 0;
        leftHold = 0;
        ball.reset();
        resetCameraPose();
        if (quarter >= 2 && quarter <= 4) {
          // The opening side follows startSide in quarters 2 and 3 and flips in quarter 4. Quarter 1 and quarters
          // past 4 take the countdown line-up below instead.
          if ((startSide == 0) ^ (quarter == 4)) {
            // Right-side opening: ball phase 3, players 2 and 3 on the right and players 0 and 1
            // at (0, ±245760). The nested call then enters state 3, which sets those same points
            // as targets.
            ball.setMode(3);
            players[2].update(688128, 0, GameData.rightOffset);
            players[3].update(983040, 0, GameData.centerOffset);
            players[0].update(0, 245760, GameData.rightOffset);
            players[1].update(0, -245760, GameData.rightOffset);
            setMatchState(3);
            break;
          } 
          // Left-side opening, the mirror: ball phase 1, players 0 and 1 on the left, then state
          // 2.
          ball.setMode(1);
          players[0].update(-688128, 0, GameData.leftOffset);
          players[1].update(-983040, 0, GameData.centerOffset);
          players[2].update(0, -245760, GameData.leftOffset);
          players[3].update(0, 245760, GameData.leftOffset);
          setMatchState(2);
          break;
        } 
        // Quarter 1 and quarters past 4 use a centre line-up with players 0 and 2 at (∓32768, 0)
        // in state 5. State 1 then holds until player 2's tick reaches 32768.
        players[0].update(-32768, 0, GameData.centerOffset);
        players[1].update(-458752, 245760, GameData.centerOffset);
        players[2].update(32768, 0, GameData.centerOffset);
        players[3].update(458752, -245760, GameData.centerOffset);
        players[0].setState(5);
        players[2].setState(5);
        break;
      
      case 2:
        // Unless auto mode is on, state 2 turns the camera to mode 1, and states 3 and 5 turn it
        // to mode 0.
        if (!autoMode) {
          setMode(1);
        }
        rightHold = 0;
        leftHold = 0;
        players[0].setTarget(-688128, 0);
        // Player 1 heads for where the ball is at entry; updateMatchLogic keeps re-aiming it while
        // the ball is loose.
        players[1].setTarget(ball.position.x, ball.position.y);
        players[2].setTarget(0, -245760);
        players[3].setTarget(0, 245760);
        break;
      
      case 3:
        if (!autoMode) {
          setMode(0);
        }
        rightHold = 0;
        leftHold = 0;
        players[2].setTarget(688128, 0);
        players[3].setTarget(ball.position.x, ball.position.y);
        players[0].setTarget(0, 245760);
        players[1].setTarget(0, -245760);
        break;
      
      case 5:
        if (!autoMode) {
          setMode(0);
        }
        rightHold = 0;
        leftHold = 0;
        players[0].setTarget(-458752, 245760);
        players[1].setTarget(-458752, -245760);
        players[2].setTarget(32768, 0);
        players[3].setTarget(ball.position.x, ball.position.y);
        break;
      
      case 7:
        // A decided match starts the steer effect, and the boost too when playerScore leads,
        // through applyBoost.
        if (quarter >= 4 && playerScore != opponentScore) {
          applyBoost();
        }
        clearMessage();
        // Clearing the flags here makes state 7 wait for a fresh menu or next press.
        resetInputFlags();
        break;
    } 
  }

  
  /**
   * player.side below 2 uses the left bar and any other side uses the right bar. Returns false and
   * changes nothing if that bar is not full. restartKey is cleared either way.
   */
  final boolean trySelectPlayer(AiAgent player) {
    restartKey = false;
    if (player.side < 2) {
      if (leftBarValue < 45000)
        return false; 
      leftBarValue = 0;
    } else {
      if (rightBarValue < 45000)
        return false; 
      rightBarValue = 0;
    } 
    // The side value becomes an index into players in updateHighlight, so it must be 0 to 3.
    selectedPlayer = player.side;
    return true;
  }

  final void clearWinner() {
    // With -1, updateHighlight clears all three histories every frame.
    selectedPlayer = -1;
  }

    
  private void spawnParticles() {
    // Moves boostNode to a random x and y around 0 and keeps its z, so each boost loop shows at a
    // new spot.
    IntVector3 pos = boostNode.getTranslation2();
    pos.x = App.randomInt(45056) - 22528;
    pos.y = App.randomInt(45056) - 22528;
    boostNode.setTranslation2(pos);
  }

    
  /**
   * Starts the steer effect from progress 0 for any decided result, and the boost only when
   * playerScore is ahead.
   */
  private void applyBoost() {
    steerNode.setRenderingFlag(65536);
    steerTrack.setProgress(0);
    steerTrack.activate();
    if (playerScore > opponentScore) {
      boostNode.setRenderingFlag(65536);
      boostTrack.setProgress(0);
      boostTrack.activate();
      spawnParticles();
    } 
  }

    
  /**
   * Hides both finish effects and rewinds their tracks; steerNode, boostNode and their tracks must
   * all have been found in buildScene.
   */
  private void resetCarInputs() {
    steerNode.setRenderingFlag(0);
    steerTrack.deactivate();
    steerTrack.setProgress(0);
    boostNode.setRenderingFlag(0);
    boostTrack.deactivate();
    boostTrack.setProgress(0);
  }

    
  /**
   * Starts the spark effect from 0 where the scene has one, and shows the boost at x and y 0;
   * scoreBasket uses this for a long-range score.
   */
  private void resetFlagsForRespawn() {
    if (sparkNode != null) {
      sparkNode.setRenderingFlag(65536);
    }
    if (sparkTrack != null) {
      sparkTrack.setProgress(0);
      sparkTrack.activate();
    } 
    IntVector3 pos = boostNode.getTranslation2();
    pos.x = 0;
    pos.y = 0;
    boostNode.setTranslation2(pos);
    boostNode.setRenderingFlag(65536);
    boostTrack.activate();
  }

    
  /**
   * Runs every frame from updateMatchLogic and returns at once when the scene has no spark track.
   */
  private void checkBoosts() {
    if (sparkTrack == null) {
      return;
    }
    // Progress past 65536 means the track ran past its end. The spark is hidden then. The boost is
    // hidden then too except in state 7, where updateMatchLogic loops it.
    if (sparkNode.isRendering() == 65536 && sparkTrack.getProgress() > 65536) {
      sparkNode.setRenderingFlag(0);
      sparkTrack.deactivate();
    } 
    if (state != 7 && 
      boostNode.isRendering() == 65536 && boostTrack.getProgress() > 65536) {
      boostTrack.setProgress(0);
      boostTrack.deactivate();
      boostNode.setRenderingFlag(0);
    } 
  }

    
  /**
   * Hides every light node that exists and rewinds messageTrack, which must not be null here.
   */
  private void stopEffects() {
    if (lightNodeA != null) {
      lightNodeA.setRenderingFlag(0);
    }
    if (lightNodeB != null) {
      lightNodeB.setRenderingFlag(0);
    }
    if (lightNodeC != null) {
      lightNodeC.setRenderingFlag(0);
    }
    if (lightNodeD != null) {
      lightNodeD.setRenderingFlag(0);
    }
    messageTrack.deactivate();
    messageTrack.setProgress(0);
  }

    
  /**
   * Shows only the light matching effect 0 to 3 and restarts messageTrack from 0. Any other value
   * restarts the track with all lights hidden. A missing messageTrack makes this do nothing.
   */
  private void playEffect(int effect) {
    if (messageTrack == null) {
      return;
    }
    stopEffects();
    switch (effect) {
      case 0:
        if (lightNodeA != null) {
          lightNodeA.setRenderingFlag(65536);
        }
        break;
      case 1:
        if (lightNodeB != null) {
          lightNodeB.setRenderingFlag(65536);
        }
        break;
      case 2:
        if (lightNodeC != null) {
          lightNodeC.setRenderingFlag(65536);
        }
        break;
      case 3:
        if (lightNodeD != null) {
          lightNodeD.setRenderingFlag(65536);
        }
        break;
    } 
    messageTrack.setProgress(0);
    messageTrack.activate();
  }

    
  /**
   * Ends an effect once messageTrack runs past its end, when progress goes over 65536.
   */
  private void checkSpecialEffects() {
    if (messageTrack == null) {
      return;
    }
    if (messageTrack.getProgress() > 65536) {
      stopEffects();
    }
  }

  
    /**
     * Scoring gives 3 points for a fast finish with ball.distance at least 474415, and 2 otherwise.
     * The side that scores hands the next play to the other side: a left score enters state 3, a
     * right score enters state 2.
     */
    final void scoreBasket(boolean fast) {
    SoundPlayer.closeAll();
    SoundPlayer.prefetch(3);
    // endListener is attached to sound 3 before playing, so it hears this sound's end.
    SoundPlayer.addListener(3, endListener);
    SoundPlayer.play(3);
    // A fast finish at distance 500000 scores 3; a fast one at 400000, or any finish that is not
    // fast, scores 2.
    int gain = (fast && ball.distance >= 474415) ? 3 : 2;
    int side = ball.targetIndex;
    if (side < 2) {
      playerScore += gain;
      setMode(autoMode ? 2 : 0);
      setMatchState(3);
    } else {
      opponentScore += gain;
      setMode(autoMode ? 2 : 1);
      setMatchState(2);
    } 
    rightHold = 0;
    leftHold = 0;
    // Only a non-fast finish with gap exactly 0 counts as a dunk and queues the player name, aligned
    // left for players 0 and 1 and right for players 2 and 3, followed by effect 2. A gap of 474415 or
    // more starts the respawn effect and counts a three-pointer instead of a two-pointer.
    if (!fast && ball.distance == 0) {
      players[side].twoPointers++;
      players[side].dunks++;
      // The queued effect 2 makes the name last 1000 ms rather than 4000, and the effect then
      // holds the slot for messageTrack's length.
      showMessage(players[side].playerName, side / 2, 2);
    } else if (ball.distance < 474415) {
      players[side].twoPointers++;
    } else {
      resetFlagsForRespawn();
      players[side].threePointers++;
    } 
  }

  
  /**
   * Queues one message with its alignment and a follow-up effect (-1 for none); a later call
   * replaces a message still queued. A message already showing with more than 250 ms left is cut
   * to 250 ms, so it slides out first.
   */
  final void showMessage(String message, int align, int nextTrack) {
    pendingMessage = message;
    this.pendingAlign = align;
    this.nextTrack = nextTrack;
    if (messageTimer > 250) {
      messageTimer = 250;
    }
  }

    
  /**
   * Counts messageTimer down by frameDelta. At zero a pending effect plays first with no text, for
   * messageTrack's length. Otherwise the queued message starts: 4000 ms alone, or 1000 ms when an
   * effect follows. For example, a name with effect 2 shows 1000 ms, then effect 2 runs 2000 ms.
   */
  private void updateMessage() {
    messageTimer -= frameDelta;
    if (messageTimer <= 0) {
      if (pendingTrack >= 0) {
        playEffect(pendingTrack);
        messageTimer = messageTrack.getLength();
        pendingTrack = -1;
        currentMessage = null;
        return;
      } 
      if (pendingMessage != null) {
        currentMessage = pendingMessage;
        currentAlign = pendingAlign;
        pendingTrack = nextTrack;
        messageDuration = (pendingTrack < 0) ? 4000 : 1000;
        messageTimer = messageDuration;
        pendingMessage = null;
      } 
    } 
  }

    
  /**
   * Drops the shown and queued message and any pending effect and hides the lights. currentMessage
   * stays set but is not drawn while messageTimer is 0.
   */
  private void clearMessage() {
    messageTimer = 0;
    pendingTrack = -1;
    pendingMessage = null;
    stopEffects();
  }

  
  /**
   * The home kit: team 10 wears kit 18 and every other team kit 0.
   */
  static int homeKit(int value) {
    return (value == 10) ? 18 : 0;
  }

    
  /**
   * Doubles the entry in GameData.awayKitPairs, so the result is always even; value must index
   * that table.
   */
  static int awayKit(int value) {
    return GameData.awayKitPairs[value] * 2;
  }

    
  private NodeWrapper wrapNode(int nodeId) {
    return NodeWrapper.findChild(engine, nodeId);
  }

    
  private static NodeWrapper wrapNodeOf(NodeWrapper parent, int nodeId) {
    return NodeWrapper.findChild(parent.node, nodeId);
  }

    
  /**
   * Wraps each id in order. If a lookup throws, the entries from there on stay null and the
   * partial array is returned.
   */
  private NodeWrapper[] wrapNodes(int[] nodeIds) {
    NodeWrapper[] arr = new NodeWrapper[nodeIds.length];
    int unused = 0;
    try {
      for (int i = 0; i < nodeIds.length; i++)
        arr[i] = wrapNode(nodeIds[i]); 
      return arr;
    } catch (Exception ignored) {
      return arr;
    } 
  }

    
  /**
   * Same as wrapNodes, but each id is searched below parent's node.
   */
  private static NodeWrapper[] wrapNodesOf(NodeWrapper parent, int[] nodeIds) {
    NodeWrapper[] arr = new NodeWrapper[nodeIds.length];
    int unused = 0;
    try {
      for (int i = 0; i < nodeIds.length; i++)
        arr[i] = wrapNodeOf(parent, nodeIds[i]); 
      return arr;
    } catch (Exception ignored) {
      return arr;
    } 
  }

    
  private AnimationTrack wrapSprite(int nodeId) {
    return AnimationTrack.create(engine, nodeId);
  }

  
  /**
   * Sizes the renderer to the screen less one font height for the command label, then loads the
   * scene. It copies the background sprite's image when backgroundId resolves, finds the intro
   * models and camera, and hides the menu player, ball and overlay. Must run before buildScene.
   */
  public final void initScene() {
    Config.screenWidth = getWidth();
    Config.screenHeight = getHeight();
    Config.gameAreaWidth = Config.screenWidth;
    Config.gameAreaHeight = Config.screenHeight - Config.fontHeight;
    engine = SceneAnimator.create();
    renderer = SceneRenderer.create();
    SceneRenderer.setSize(Config.gameAreaWidth, Config.gameAreaHeight);
    loadScene();
    World world = (World)engine.group;
    Sprite3D background = (Sprite3D)world.find(backgroundId);
    if (background != null) {
      world.getBackground().setImage(background.getImage());
    }
    sceneRoot = wrapNode(GameData.modelNames[0]);
    sceneGroup = wrapNode(GameData.modelNames[1]);
    menuPlayer = wrapNode(GameData.modelNames[2]);
    overlayC = wrapNode(GameData.modelNames[3]);
    menuBall = wrapNode(GameData.modelNames[4]);
    menuPlayer.setRenderingFlag(0);
    overlayC.setRenderingFlag(0);
    menuBall.setRenderingFlag(0);
    introCamera = CameraNode.findCamera(engine, GameData.modelNames[5]);
    // kf_intro and kf_end animate the node sets named by introNodeIds and endNodeIds; buildScene
    // starts both.
    kf_intro = new KeyframeSequencer(wrapNodes(GameData.introNodeIds));
    kf_end = new KeyframeSequencer(wrapNodes(GameData.endNodeIds));
    roadHistory = new FrameHistory(wrapNodes(GameData.roadNodeIds));
  }

  
  /**
   * Drops the engine and renderer under the same lock updateScene holds while it updates.
   */
  public final void releaseScene() {
    synchronized (this) {
      engine = null;
      renderer = null;
    } 
  }

  
  /**
   * Loads /scene.m3g into engine and enables rendering for the node named nodeNames[16 + i] for
   * each actionNames entry, skipping names not found. Any exception ends this silently, and the
   * engine is handed to SceneRenderer either way.
   */
  private void loadScene() {
    new SceneLoader();
    try {
      SceneLoader.loadScene(App.instance, engine, "/scene.m3g", "");
      for (int i = 0; i < GameData.actionNames.length; i++) {
        Node node = (Node)engine.group.find(GameData.nodeNames[16 + i]);
        if (node != null)
          node.setRenderingEnable(true); 
      } 
    } catch (Exception ignored) {}
    Object buffer = null;
    SceneRenderer.setWorld(engine);
  }

  /**
   * Reads nodeNames in a fixed order through nodeIndex: player A, three nodes to hide, ball,
   * camera node, scene node, camera, follow, pivot, then spark, steer and boost each as node then
   * track, four lights, and the message track. The table must keep this order.
   */
  final void buildScene() {
    int nodeIndex = 0;
    NodeWrapper playerNodeA = wrapNode(GameData.nodeNames[nodeIndex++]);
    wrapNode(GameData.nodeNames[nodeIndex++]).setRenderingFlag(0);
    // Players B to D are copies of player A added under sceneRoot; the nodes named at indices 1 to 3 are
    // hidden.
    NodeWrapper playerNodeB = new NodeWrapper((Node)playerNodeA.node.duplicate());
    ((Group)sceneRoot.node).addChild(playerNodeB.node);
    wrapNode(GameData.nodeNames[nodeIndex++]).setRenderingFlag(0);
    NodeWrapper playerNodeC = new NodeWrapper((Node)playerNodeA.node.duplicate());
    ((Group)sceneRoot.node).addChild(playerNodeC.node);
    wrapNode(GameData.nodeNames[nodeIndex++]).setRenderingFlag(0);
    NodeWrapper playerNodeD = new NodeWrapper((Node)playerNodeA.node.duplicate());
    ((Group)sceneRoot.node).addChild(playerNodeD.node);
    players = new AiAgent[4];
    // Each player gets two arrays, wrapped separately, from the same bone ids below its own model.
    players[0] = new AiAgent(0, playerNodeA, wrapNodesOf(playerNodeA, GameData.playerBoneIds), wrapNodesOf(playerNodeA, GameData.playerBoneIds));
    players[1] = new AiAgent(1, playerNodeB, wrapNodesOf(playerNodeB, GameData.playerBoneIds), wrapNodesOf(playerNodeB, GameData.playerBoneIds));
    players[2] = new AiAgent(2, playerNodeC, wrapNodesOf(playerNodeC, GameData.playerBoneIds), wrapNodesOf(playerNodeC, GameData.playerBoneIds));
    players[3] = new AiAgent(3, playerNodeD, wrapNodesOf(playerNodeD, GameData.playerBoneIds), wrapNodesOf(playerNodeD, GameData.playerBoneIds));
    ball = new BallController(wrapNode(GameData.nodeNames[nodeIndex++]), wrapNodes(GameData.lineupNodeIds));
    cameraNode = wrapNode(GameData.nodeNames[nodeIndex++]);
    sceneNode = wrapNode(GameData.nodeNames[nodeIndex++]);
    sceneCamera = CameraNode.findCamera(engine, GameData.nodeNames[nodeIndex++]);
    sceneCamera.setClipPlanes(65536, 3145728);
    // These are the position and rotations that updateCameraAndCars edits each frame.
    cameraPosition = cameraNode.getTranslation2();
    sceneNode.setTranslation2(new IntVector3(0, 0, 0));
    cameraRotation = cameraNode.getOrientation2();
    sceneRotation = sceneNode.getOrientation2();
    sceneCamera.setFieldOfView(26214);
    followNode = wrapNode(GameData.nodeNames[nodeIndex++]);
    // followNode may be missing here, but updateCameraAndCars and applyLighting use it without a
    // check, so the scene must contain it.
    if (followNode != null) {
      followPosition = followNode.getTranslation2();
      followRotation = followNode.getOrientation2();
    } 
    pivotNode = wrapNode(GameData.nodeNames[nodeIndex++]);
    if (pivotNode != null) {
      pivotRotation = pivotNode.getOrientation2();
    }
    sparkNode = wrapNode(GameData.nodeNames[nodeIndex++]);
    sparkTrack = wrapSprite(GameData.nodeNames[nodeIndex++]);
    // Effect nodes start hidden; a missing node stays null, which the effect code checks before
    // use.
    if (sparkNode != null) {
      sparkNode.setRenderingFlag(0);
    }
    steerNode = wrapNode(GameData.nodeNames[nodeIndex++]);
    steerTrack = wrapSprite(GameData.nodeNames[nodeIndex++]);
    if (steerNode != null) {
      steerNode.setRenderingFlag(0);
    }
    boostNode = wrapNode(GameData.nodeNames[nodeIndex++]);
    boostTrack = wrapSprite(GameData.nodeNames[nodeIndex++]);
    if (boostNode != null) {
      boostNode.setRenderingFlag(0);
    }
    lightNodeA = wrapNode(GameData.nodeNames[nodeIndex++]);
    lightNodeB = wrapNode(GameData.nodeNames[nodeIndex++]);
    lightNodeC = wrapNode(GameData.nodeNames[nodeIndex++]);
    lightNodeD = wrapNode(GameData.nodeNames[nodeIndex++]);
    messageTrack = wrapSprite(GameData.nodeNames[nodeIndex++]);
    if (lightNodeA != null) {
      lightNodeA.setRenderingFlag(0);
    }
    if (lightNodeB != null) {
      lightNodeB.setRenderingFlag(0);
    }
    if (lightNodeC != null) {
      lightNodeC.setRenderingFlag(0);
    }
    if (lightNodeD != null) {
      lightNodeD.setRenderingFlag(0);
    }
    if (messageTrack != null) {
      // updateMessage uses this length as an effect's time slot, 2000 ms.
      messageTrack.setLength(2000);
    }
    sideHistory = new FrameHistory(wrapNodes(GameData.sideHistoryIds));
    frontHistory = new FrameHistory(wrapNodes(GameData.frontHistoryIds));
    rearHistory = new FrameHistory(wrapNodes(GameData.rearHistoryIds));
    // Needs playerAppearanceIds to have at least 5 entries. Sets 1 to 3 are copies of set 0 applied to
    // the copied players, and set 4 goes to menuPlayer.
    playerAppearances = new AppearanceHandle[GameData.playerAppearanceIds.length];
    playerAppearances[0] = AppearanceHandle.fromNode(playerNodeA, GameData.playerAppearanceIds[0]);
    playerAppearances[4] = playerAppearances[0].duplicate2();
    playerAppearances[1] = playerAppearances[0].duplicate2();
    playerAppearances[2] = playerAppearances[0].duplicate2();
    playerAppearances[3] = playerAppearances[0].duplicate2();
    setAppearance(playerNodeB.node, playerAppearances[1].appearance);
    setAppearance(playerNodeC.node, playerAppearances[2].appearance);
    setAppearance(playerNodeD.node, playerAppearances[3].appearance);
    setAppearance(menuPlayer.node, playerAppearances[4].appearance);
    kits = new TextureHandle[GameData.textureIds.length];
    int i;
    // One texture handle per GameData.textureIds entry, in the same order.
    for (i = 0; i < GameData.textureIds.length; i++) {
      kits[i] = TextureHandle.fromObject(engine, GameData.textureIds[i]);
    }
    // Both sequencers start on animations 35 and 36 over the range 0 to 65536, rewound to 0 and
    // active.
    if (kf_intro != null) {
      kf_intro.start(App.animations[35]);
      kf_intro.setRange(0, 65536);
      kf_intro.seek(0);
      kf_intro.activate();
    } 
    if (kf_end != null) {
      kf_end.start(App.animations[36]);
      kf_end.setRange(0, 65536);
      kf_end.seek(0);
      kf_end.activate();
    } 
  }

  
  // Applies the appearance to every submesh below the node.
  static void setAppearance(Node node, Appearance appearance) {
    // A Mesh gets the appearance on every submesh and stops there, a Group recurses into each
    // child, and other node types are left unchanged.
    if (node instanceof Mesh) {
      Mesh mesh = (Mesh)node;
      for (int i = mesh.getSubmeshCount() - 1; i >= 0; i--) {
        mesh.setAppearance(i, appearance);
      }
      return;
    } 
    if (node instanceof Group) {
      Group group = (Group)node;
      for (int i = group.getChildCount() - 1; i >= 0; i--) {
        setAppearance(group.getChild(i), appearance);
      }
      return;
    } 
  }

  
  /**
   * Finds the first row whose threshold is not below value and returns that row of column 1 to 4
   * (tables A to D); other columns give 0. With thresholds {10, 20}, value 15 stops at row 1. A
   * value above every threshold uses row lookupThresholds.length, so each table needs one more
   * entry than the thresholds.
   */
  public static int lookupTable(int value, int column) {
    int idx = 0;
    while (true) {
      if (idx >= GameData.lookupThresholds.length || value <= GameData.lookupThresholds[idx]) {
        switch (column) {
          case 1:
            return GameData.lookupA[idx];
          case 2:
            return GameData.lookupB[idx];
          case 3:
            return GameData.lookupC[idx];
          case 4:
            return GameData.lookupD[idx];
          default:
            return 0;
        } 
      }
      idx++;
    }
  }
}
