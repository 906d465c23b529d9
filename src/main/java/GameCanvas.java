/*
 * Base for full-screen menu screens that slide in and out horizontally, draw content and soft-key
 * labels into the shared scene image, and start the first music track again when it has stopped.
 * showNotify begins the slide-in; each paint renders a frame, calls repaint to keep frames coming
 * and advances slide. handleCommand, on a shown screen, stores the command and starts the
 * slide-out, and paint hands that pending command to App.instance.commandAction once the slide
 * ends. Subclasses supply drawContent and may override onShown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

abstract class GameCanvas extends Canvas {
	protected String title = "";
	
    /**
     * Screen cycle: NONE, then FADE_IN from showNotify, SHOWN when slide reaches 0, FADE_OUT from
     * handleCommand, and NONE again after the slide-out.
     */
    static final int STATE_NONE      = 0;
    static final int STATE_FADE_IN   = 1;
    static final int STATE_SHOWN     = 2;
    static final int STATE_FADE_OUT  = 3;
    int state        = STATE_NONE;
    /**
     * Horizontal offset passed to ScrollPanel.drawTitle, kept between App.screenWidth and 0 by
     * paint.
     */
    int slide;
    
    private static final int IDLE_THRESHOLD     = 5;
    private int idleCounter     = 0;
    
    /**
     * Static, so it is shared by every screen; it holds the command to deliver when the slide-out
     * ends.
     */
    static Command pendingCommand;
    
    /**
     * Label of the last back, cancel or exit command added, drawn at the left.
     */
    String topLabel;
    /**
     * Label of the last screen, OK or item command added, drawn at the right.
     */
    String bottomLabel;
    Command leftCommand;
    Command rightCommand;
    
    public GameCanvas() {
    	setFullScreenMode(true);
    }
    
    /**
     * Returns true before the screen is shown and false otherwise; only in SHOWN is c accepted, so
     * a second command during the slide-out is dropped.
     */
    public boolean handleCommand(final Command c) {
        if (state == STATE_NONE) {
            return true;
        } else if (state == STATE_FADE_IN) {
            return true;
        } else if (state == STATE_SHOWN) {
            pendingCommand = c;
            state = STATE_FADE_OUT;
            return false;
        } else {
            return false;
        }
    }
    
    void onShown() {}    // to be overriden
    
    public final void showNotify() {
        state = STATE_FADE_IN;
        // Restarting at full width makes every showing slide in from the same point.
        slide = App.screenWidth;
        // An activeIndex of -1 clears the rendering flag on the menu player and ball; any index
        // from 0 up sets flag 65536.
        if (activeIndex >= 0) {
            App.canvas.menuPlayer.setRenderingFlag(65536);
            App.canvas.menuBall.setRenderingFlag(65536);
        } else {
            App.canvas.menuPlayer.setRenderingFlag(0);
            App.canvas.menuBall.setRenderingFlag(0);
        }
        this.onShown();
        // Threshold 0 restarts the music at the first check if track 0 is not playing.
        this.tickIdle(0);
    }
    
    // restarts the first music track once it has not been playing for more than threshold calls
    private final void tickIdle(final int threshold) {
        if (!SettingsForm.soundEnabled) {
            return;
        }
        final boolean playing = App.musicTracks[ 0 ].player != null
                && App.musicTracks[ 0 ].player.getState() == Player.STARTED;
        if (playing) {
            this.idleCounter = 0;
        } else if (!App.paused && ++this.idleCounter > threshold) {
            this.idleCounter = 0;
            try {
                SoundPlayer.closeAll();
                SoundPlayer.prefetch(0);
                if (App.musicTracks[ 0 ].player != null) {
                    App.musicTracks[ 0 ].player.setLoopCount(-1);
                    SoundPlayer.play(0);
                }
            } catch (final Throwable t) {
            }
        }
    }
    
    protected abstract void drawContent(final Graphics g);
    
    public final void paint(final Graphics g) {
		
		try {
		    if (App.instance == null) {
				return;
			}
		
			// A false result skips the whole frame, including repaint and the idle check at the
			// end, since return leaves paint before them.
			if ( !App.canvas.applyLighting(false) ) {
				return;
			} 
			
			App.canvas.updateFrameDelta();
			App.canvas.updateScene();
		
			// Content is drawn into the scene image first, then copied to the screen in one
			// drawImage call.
			final Image im = SceneRenderer.getImage();
			final Graphics ig = im.getGraphics();

			SceneRenderer.setClipToBuffer(ig);
		
			ScrollPanel.drawTitle(ig, title, slide);
			this.drawContent(ig);
			
			if (Config.isChinese) {
			    SceneRenderer.setClipToViewport(ig);
			    ig.setFont(Config.font);
			    ig.setColor(0);
			    if (this.topLabel != null) {
			        ScreenUtil.drawCenteredText(ig, topLabel, Config.screenHeight, 2, Config.fontHeight);
			    }
			    if (this.bottomLabel != null) {
			        // Label width is estimated as font height per character, for right alignment.
			        final int textWidth = Config.font.getHeight() * this.bottomLabel.length();
			        ScreenUtil.drawCenteredText(ig, bottomLabel, Config.screenHeight, Config.screenWidth - textWidth - 2, Config.fontHeight);
			    }
			}
          
            ScreenUtil.drawImage(g, im, 0, 0, Graphics.TOP | Graphics.LEFT);
            
            if (!Config.isChinese) {
                g.setFont(Config.font);
                g.setColor(0);
                if (this.topLabel != null) {
                    g.drawString(this.topLabel, 2, 1, Graphics.TOP | Graphics.LEFT);
                }
                if (this.bottomLabel != null) {
                    g.drawString(this.bottomLabel, Config.screenWidth - 2, 1, Graphics.TOP | Graphics.RIGHT);
                }
            }
            
            // Requests the next frame at once, so paint runs as a loop that drives the slide.
            repaint();
            
            switch (state) {
                case STATE_FADE_IN: {
                    // The step is canvas.frameDelta times screen width over 300; a
                    // value of 300 moves a full width per frame.
                    slide -= App.canvas.frameDelta * App.screenWidth / 300;
                    // With screenWidth 240 and frameDelta 50 each step is 240*50/300 = 40, so a
                    // slide-in takes 6 frames; multiplying before dividing keeps small deltas from
                    // truncating to 0.
                    if (slide <= 0) {
                        slide = 0;
                        state = STATE_SHOWN;
                    }
                    break;
                }
                case STATE_FADE_OUT: {
                    slide += App.canvas.frameDelta * App.screenWidth / 300;
                    if (slide >= App.screenWidth) {
                        slide = App.screenWidth;
                        state = STATE_NONE;
                        // The command goes out only after the slide-out completes and the state is
                        // back to NONE.
                        App.instance.commandAction(pendingCommand, this);
                    }
                    break;
                }
            }
	        
        } catch (final Throwable t) {
            // Errors are printed and swallowed so the idle check below still runs.
            t.printStackTrace();
        }
		
		this.tickIdle(IDLE_THRESHOLD);
    }
    
    public void addCommand(final Command c) {
        super.addCommand(c);
        // Commands of other types get no soft label; a later command of the same group replaces
        // the earlier label and target.
        switch (c.getCommandType()) {
            case Command.SCREEN:
            case Command.OK:
            case Command.ITEM: {
                this.bottomLabel = c.getLabel();
                this.rightCommand = c;
                break;
            }
            case Command.BACK:
            case Command.CANCEL:
            case Command.EXIT: {
                this.topLabel = c.getLabel();
                this.leftCommand = c;
                break;
            }
        }
    }
    
    protected final void pointerPressed(final int x, final int y) {
        // Taps in the top strip, one font height tall, act as soft keys: left half for
        // leftCommand, right half for rightCommand, sent straight to commandAction without a
        // slide-out.
        if (y < Config.fontHeight) {
            if (x < Config.screenWidth / 2 && this.leftCommand != null) {
                App.instance.commandAction(this.leftCommand, this);
            } else if (x >= Config.screenWidth / 2 && this.rightCommand != null) {
                App.instance.commandAction(this.rightCommand, this);
            }
        }
    }
    
    protected void handleGameKey(final int keyCode) {
        try {
            // GAME_A fires the left command and GAME_B the right; errors are ignored.
            if (this.leftCommand != null && this.getGameAction(keyCode) == Canvas.GAME_A) {
                App.instance.commandAction(this.leftCommand, this);
            }
            if (this.rightCommand != null && this.getGameAction(keyCode) == Canvas.GAME_B) {
                App.instance.commandAction(this.rightCommand, this);
            }
        } catch (final Throwable t) {
        }
    }
    
    /**
     * Stays -1 unless a subclass sets it; showNotify reads it to choose the rendering flag.
     */
    protected int activeIndex = -1;

}
