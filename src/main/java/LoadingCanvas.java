/*
 * Shows a short 3D intro, then loads the game's images and bone animations one per step on a
 * low-priority worker thread while drawing a progress bar. It then sets up the menu scene before
 * handing the display to the main menu. run drives the steps through loadStep and reads state,
 * which commandAction sets to 2 when startCommand is chosen. paint and renderLoadingBar read
 * loadStep, introFrames and displayedProgress to draw. Failing steps are retried, and after ten
 * failures in total an error form replaces the screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

final class LoadingCanvas extends Canvas implements Runnable, CommandListener {
	static final boolean debug = false;
	private static Image frameImage;
	private Image progressBarFill;
	private Image progressBarFrame;
	/**
	 * The value is 0 while loading, 1 once every step is done (the main menu comes next) and 2
	 * after startCommand (the app finishes). run checks it only between steps.
	 */
	int state = 0;
	/**
	 * 20 is Graphics.TOP (16) plus Graphics.LEFT (4).
	 */
	private static final int ANCHOR_TOP_LEFT = 20;
	int introFrames = 0;
	int displayedProgress = 0;
	int loadStep;
	/**
	 * 6 images plus 41 animations plus 0 gives 47 steps. loadStep -1 loads the bar images, steps 0
	 * to 5 load images, 6 to 46 load animations, 47 sets up the scene and 48 sets state to 1.
	 */
	private static final int totalLoadSteps = GameData.imageNames.length
			+ GameData.animationNames.length + GameData.animNames.length;

	public LoadingCanvas() {
		// Starts run at minimum priority, then pauses 100 ms, ignoring any interruption.
		Thread loadWorkerThread = new Thread(this);
		loadWorkerThread.setPriority(Thread.MIN_PRIORITY);
		loadWorkerThread.start();
		try {
			Thread.sleep(100L);
		} catch (Exception e) {
		}
	}

	public void run() {
		int loadedImages = 0;
		int loadedAnimations = 0;
		int loadedAnims = 0;
		// Shared across all steps, not kept per step: the tenth failure anywhere ends loading.
		int retriesRemaining = 10;
		this.loadStep = -1;
		setFullScreenMode(true);
		App.display.setCurrent(this);
		try {
			World world = (World) Loader.load("/swerve.m3g")[0];
			Camera camera = world.getActiveCamera();

			float[] projectionParams = new float[4];
			camera.getProjection(projectionParams);
			int tuningFovIndex = 26214;
			// Multiplying by 360 / 3.14159 rather than 180 / 3.14159 turns a 16.16 radian value
			// into twice its degree measure; 26214 is the value tuning85 holds.
			int fovAngle = FixedMath.atanFixedInt(tuningFovIndex);
			float fovDegrees = fovAngle / 65536.0F * 360.0F / 3.14159F;
			projectionParams[0] = fovDegrees;
			camera.setPerspective(projectionParams[0], (float) Config.screenHeight
					/ Config.screenWidth, projectionParams[2],
					projectionParams[3]);

			// The image is Config.screenHeight wide and Config.screenWidth tall, matching the
			// aspect ratio given to setPerspective.
			frameImage = Image.createImage(Config.screenHeight,
					Config.screenWidth);
			Graphics3D g3d = Graphics3D.getInstance();
			g3d.setViewport(0, 0, frameImage.getWidth(), frameImage.getHeight());

			// Play the 3D intro scene for three seconds
			int animationStartTime = (int) System.currentTimeMillis();
			int currentTime;
			do {
				try {
					Thread.sleep(10L);
				} catch (Exception e) {
				}
				currentTime = (int) System.currentTimeMillis();
				((Object3D) world).animate(currentTime - animationStartTime);

				g3d.bindTarget(frameImage.getGraphics());
				g3d.render(world);
				g3d.releaseTarget();
				repaint();
			} while (currentTime - animationStartTime < 3000);
		} catch (IOException localIOException1) {
			Object localObject1 = null;
		}
		while (this.state == 0) {
			try {
				if (App.instance == null)
					return;
				if (this.loadStep == -1) {
					this.progressBarFill = Image.createImage("/pbar1.png");
					this.progressBarFrame = Image.createImage("/pbar2.png");
					addCommand(App.startCommand);
					setCommandListener(this);
				} else if (this.loadStep < GameData.imageNames.length) {
					// A failed load throws before the counter or loadStep moves, so the retry
					// reloads the same index.
					App.images[loadedImages] = Image
							.createImage("/" + GameData.imageNames[loadedImages]
									+ ".png");
					loadedImages++;
					repaint();
					serviceRepaints();
				} else if (this.loadStep < totalLoadSteps) {
					App.animations[loadedAnimations] = new BoneAnimation(
							"anims/" + GameData.animationNames[loadedAnimations]);
					loadedAnimations++;
					repaint();
					serviceRepaints();
				} else
		
				if (this.loadStep == totalLoadSteps) {
					// A failure anywhere in this step reruns it from reset on the next pass.
					App.instance.reset();
					App.canvas.buildScene();
					int animHoldTimeUnused = 0;
					App.setMenuPlayerKit(19);
					App.canvas.menuPlayer.setRenderingFlag(65536);
					App.canvas.menuBall.setRenderingFlag(65536);					App.canvas.overlayC.setRenderingFlag(65536);
					// Holds on this step until kf_intro reaches 65536, kf_end 73728, introFrames 20
					// and displayedProgress the screen width. frameDelta is refreshed only inside
					// paint, which the serviceRepaints call below runs.
					while ((App.canvas.kf_intro.getPosition() < 65536)
							|| (App.canvas.kf_end.getPosition() < 73728)
							|| (this.introFrames < 20)
							|| (this.displayedProgress < App.screenWidth)) {

						int elapsedMs = App.canvas.frameDelta;
						App.canvas.kf_intro.advance(elapsedMs);
						App.canvas.kf_end.advance(elapsedMs);

						if (this.introFrames < 20) {
							this.introFrames += 1;
						}
						if (this.displayedProgress < App.screenWidth) {
							// This fills the screen width in about 300 ms of frame time: at width
							// 240 and 50 ms per frame it grows by 40 each pass.
							this.displayedProgress += elapsedMs
									* App.screenWidth / 300;
						}

						animHoldTimeUnused += elapsedMs;

						// Pushes one point per whole 25 ms and carries the rest over: 60 ms pushes
						// two points and keeps 10.
						while (animHoldTimeUnused > 25) {
							animHoldTimeUnused -= 25;
							IntVector3 animPositionDelta = App.canvas.menuBall
									.getTranslation2();
							BallController.scratch.x = animPositionDelta.x
									+ App.canvas.kf_end.results[0].x;
							BallController.scratch.y = animPositionDelta.y
									+ App.canvas.kf_end.results[0].y;							BallController.scratch.z = animPositionDelta.z
									+ App.canvas.kf_end.results[0].z;
							App.canvas.roadHistory
									.push(BallController.scratch);
						}
						repaint();
						serviceRepaints();
					}
				} else {
					this.state = 1;
				}

				this.loadStep += 1;
			} catch (Exception localException) {
				System.gc();
				retriesRemaining--;
				if (retriesRemaining == 0) {
					Form errorForm = new Form(Messages.messages[214]);

					// Names the first resource not yet loaded; once all images and animations are
					// in, the step number is shown instead.
					if (loadedImages < GameData.imageNames.length) {
						errorForm.append(Messages.messages[215] + GameData.imageNames[loadedImages]
								+ "\n" + localException);
					} else if (loadedAnimations < GameData.animationNames.length) {
						errorForm.append(Messages.messages[216] + GameData.animationNames[loadedAnimations]
								+ "\n" + localException);
					} else if (loadedAnims < GameData.animNames.length) {
						errorForm.append(Messages.messages[217] + GameData.animNames[loadedAnims]
								+ "\n" + localException);
					} else {
						errorForm.append(Messages.messages[218] + this.loadStep + "\n"
								+ localException);
					}
					errorForm.addCommand(App.startCommand);
					errorForm.setCommandListener(App.instance);
					App.display.setCurrent(errorForm);
					return;
				}
			}
		}
		if (this.state == 1)
			App.display.setCurrent(App.mainMenu);
		else if (this.state == 2)
			App.instance.finish(true);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == App.startCommand)
			this.state = 2;
	}

	public void paint(Graphics g) {
		try {
			// Before the first step only the intro frame is drawn. After that nothing is drawn
			// unless applyLighting returns true, and any exception drops the frame.
			if (this.loadStep < 0) {
				if (frameImage != null) {
					ScreenUtil.drawImage(g, frameImage, 0, 0, 20);
				}
				return;
			}
			if (!App.canvas.applyLighting(false))
				return;
			App.canvas.updateFrameDelta();
			App.canvas.updateScene();

			Image image = SceneRenderer.getImage();
			renderLoadingBar(image.getGraphics());
			ScreenUtil.drawImage(g, image, 0, 0, 20);
		} catch (Exception localException) {
		}
	}

	public void renderLoadingBar(Graphics g) {
		// Stops drawing once step 48 has set state to 1.
		if (this.loadStep > totalLoadSteps)
			return;
		// introFrames pushes the label and both bar images down by up to 20 pixels.
		int labelY = App.contentTop - 20 - 1 + this.introFrames;
		ScrollPanel.drawTitle(g, Messages.messages[219], this.displayedProgress);
		// With screenWidth 240 at step 23, fillWidth is 238 * 23 / 47 = 116.
		int fillWidth = (App.screenWidth - 2) * this.loadStep / totalLoadSteps;
		if (this.progressBarFrame != null) {
			g.drawImage(this.progressBarFrame, 0, App.screenHeight
					- this.progressBarFrame.getHeight() + this.introFrames,
					ANCHOR_TOP_LEFT);
		}
		g.setClip(1, labelY + 1, fillWidth, 20);
		if (this.progressBarFill != null)
			g.drawImage(this.progressBarFill, 0, App.screenHeight
					- this.progressBarFill.getHeight() + this.introFrames,
					ANCHOR_TOP_LEFT);
	}
}
