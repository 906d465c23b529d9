/**
 * Moves one ball through a numeric mode. In modes 0 to 3 it rides on App.canvas.players[mode] at
 * an offset rotated by that player's heading, in mode 7 it does not move, and in every other mode
 * updatePhysics flies it under per-update gravity with wall and floor bounces. updatePhysics is
 * the per-frame step: it counts down cooldown, moves the ball and ends with updateTargets, which
 * writes the ground position to the ball node and the height to two sequencer nodes. startApproach
 * and startChase turn a distance into a frame count and a launch velocity, then set modes 4 and 5.
 * A downward pass through height 199884 near either anchor calls triggerRecovery, which either
 * scores and zeroes the velocity or relaunches the ball in mode 6. setMode keeps targetIndex, the
 * animation and the canvas winner in step with each mode.
 */
public final class BallController {
    static final int MODE_NONE = -1;
    static final int MODE_0 = 0;
    static final int MODE_1 = 1;
    static final int MODE_2 = 2;
    static final int MODE_3 = 3;
    static final int MODE_4 = 4;
    static final int MODE_5 = 5;
    static final int MODE_6 = 6;
    static final int MODE_7 = 7;
    static final int TURN_RATE = 9830;
    static final int HALF_UNIT = 32768;
    static final int RECOVERY_ANGLE_LIMIT = -6000;
    final IntVector3 position;
    final IntVector3 nodeTranslation;
    final IntVector3 velocity;
    /**
     * -1 clears the target; 0 to 3 tie the ball to App.canvas.players[mode]; 4, 5 and 6 are set by
     * startApproach, startChase and a missed recovery and fly freely; 7 starts action 5 and
     * freezes the ball while updateTargets keeps running.
     */
    int mode;
    int distance;
    /**
     * Set by startApproach from the target player's score for the throw distance; triggerRecovery
     * counts the basket when App.randomInt(100) is at most this value.
     */
    int threshold;
    /**
     * Static, so every BallController shares it; updateTargets sets each component it needs before
     * every use.
     */
    static final IntVector3 scratch = new IntVector3();
    /**
     * -1 outside modes 0 to 3, otherwise the player index; steerTowardTarget and startApproach use
     * it to index App.canvas.players.
     */
    int targetIndex;
    int chaseIndex;
    /**
     * Lowered by frameDelta on every updatePhysics call and reset to 2500 by a successful
     * canTrigger; it can go below zero.
     */
    int cooldown;
    final NodeWrapper node;
    final KeyframeSequencer sequencer;
    private static final Rect ZERO_ORIENTATION = new Rect(0, 0, 0, 0);

    BallController(NodeWrapper n, NodeWrapper[] sequencers) {
        node = n;
        sequencer = new KeyframeSequencer(sequencers);
        nodeTranslation = node.getTranslation2();
        position = new IntVector3();
        velocity = new IntVector3();
        // The offset goes into the vector returned by getTranslation2. Modes 0 to 3 place the
        // ball from it relative to a player.
        nodeTranslation.y += 12288;
    }

    /**
     * Maps an action code to an entry of App.animations; codes 4 and 6 share entry 18, and only
     * codes 1 and 2 pass true to start. Any unlisted code, such as 0, 3 or 12, clears the
     * sequencer and returns before the range, seek and activate steps, which otherwise prepare the
     * chosen animation to play from position 0.
     */
    final void applyAction(int action) {
        switch (action) {
            case 1:
                sequencer.start(App.animations[16], true);
                break;
            case 2:
                sequencer.start(App.animations[15], true);
                break;
            case 4:
            case 6:
                sequencer.start(App.animations[18]);
                break;
            case 5:
                sequencer.start(App.animations[30]);
                break;
            case 7:
                sequencer.start(App.animations[22]);
                break;
            case 8:
                sequencer.start(App.animations[17]);
                break;
            case 9:
                sequencer.start(App.animations[19]);
                break;
            case 10:
                sequencer.start(App.animations[20]);
                break;
            case 11:
                sequencer.start(App.animations[21]);
                break;
            case 13:
                sequencer.start(App.animations[23]);
                break;
            case 14:
                sequencer.start(App.animations[25]);
                break;
            case 15:
                sequencer.start(App.animations[24]);
                break;
            case 17:
                sequencer.start(App.animations[27]);
                break;
            case 18:
                sequencer.start(App.animations[29]);
                break;
            case 19:
                sequencer.start(App.animations[34]);
                break;
            case 20:
                sequencer.start(App.animations[32]);
                break;
            case 23:
                sequencer.start(App.animations[38]);
                break;
            case 24:
                sequencer.start(App.animations[40]);
                break;
            default:
                sequencer.start(null);
                return;
        }
        sequencer.setRange(0, 65536);
        sequencer.seek(0);
        sequencer.activate();
    }

    /**
     * Puts the ball at height 65536 above the origin, moving up at 40960, in mode -1 with no
     * animation. updateTargets pushes the new position to the nodes at once instead of waiting for
     * the next updatePhysics.
     */
    final void reset() {
        cooldown = 0;
        position.x = 0;
        position.y = 0;
        position.z = 65536;
        velocity.x = 0;
        velocity.y = 0;
        velocity.z = 40960;
        setMode(MODE_NONE);
        updateTargets();
        sequencer.advance(0);
        targetIndex = -1;
    }

    /**
     * Needs at least two sequencer nodes and uses the shared static scratch. The ball node gets
     * the ground position, and the two sequencer nodes mirror the height above and below.
     */
    private void updateTargets() {
        scratch.x = position.x;
        scratch.y = position.y;
        scratch.z = 0;
        node.setTranslation2(scratch);
        scratch.x = 0;
        scratch.y = 0;
        scratch.z = position.z;
        sequencer.nodes[0].setTranslation2(scratch);
        scratch.z = -scratch.z;
        sequencer.nodes[1].setTranslation2(scratch);
    }

    final void steerTowardTarget() {
        // Only in modes 0 to 3 does setMode give targetIndex a player index, so this early return
        // keeps the array access valid.
        if (mode < 0 || mode > 3 || App.canvas.state == 1) {
            return;
        }

        int t = (App.canvas.players[targetIndex].heading.left - 102943);
        int sin = FixedMath.sinDeg(t);
        int cos = FixedMath.cosDeg(t);
        // The offset comes from the sequencer's first result, so it follows the current animation
        // rather than nodeTranslation.
        int lookX = sequencer.results[0].x;
        int lookY = sequencer.results[0].y;
        // Treating lookX and lookY as an offset, these rows rotate it a quarter turn past angle t
        // and add the player position.
        position.x = (App.canvas.players[targetIndex].position.x - FixedMath.mulInt(lookX, sin)) - FixedMath.mulInt(lookY, cos);
        position.y = (App.canvas.players[targetIndex].position.y + FixedMath.mulInt(lookX, cos)) - FixedMath.mulInt(lookY, sin);
        // Height is copied from the animation result unchanged; only x and y are rotated.
        position.z = sequencer.results[0].z;
    }

    /**
     * Succeeds only when cooldown has fallen to zero or below, then rearms it to 2500. With a
     * frameDelta of 50, another 50 updatePhysics calls pass before it can succeed again.
     */
    final boolean canTrigger() {
        if (cooldown > 0) {
            return false;
        }
        cooldown = 2500;
        return true;
    }

    final void updatePhysics() {
        cooldown -= App.canvas.frameDelta;

        // Attached to player[mode]: the position follows the player with the same rotation as
        // steerTowardTarget. Velocity is zeroed, so a later free flight starts from rest unless a
        // start method sets it.
        if (mode >= 0 && mode <= 3) {
            int i = mode;
            int t = (App.canvas.players[i].heading.left - 102943);
            int sin = FixedMath.sinDeg(t);
            int cos = FixedMath.cosDeg(t);
            position.x = (App.canvas.players[i].position.x - FixedMath.mulInt(nodeTranslation.x, sin)) - FixedMath.mulInt(nodeTranslation.y, cos);
            position.y = (App.canvas.players[i].position.y + FixedMath.mulInt(nodeTranslation.x, cos)) - FixedMath.mulInt(nodeTranslation.y, sin);
            position.z = nodeTranslation.z;
            IntVector3 intVector3 = velocity;
            IntVector3 intVector32 = velocity;
            velocity.z = 0;
            intVector32.y = 0;
            intVector3.x = 0;
            node.setOrientation2(App.canvas.players[i].heading);
            // SoundPlayer.play(1) is called on every update in which the animation height is at or
            // below 32768 and music track 1's player is started, not only on the first such
            // update.
            if (sequencer.results[0].z <= HALF_UNIT) {
                if (App.musicTracks[1].player != null && App.musicTracks[1].player.getState() == 300) { // Player.STARTED
                    SoundPlayer.play(1);
                }
            }
        } else if (mode != 7) {
            int prevZ = position.z;
            // Gravity is taken off before the move, so a ball at rest drops 1536 on its first free
            // update, and n updates rise by n × vz − 768 × n × (n + 1). startApproach and
            // startChase solve this sum for their launch speed.
            velocity.z -= 1536;
            position.add(velocity);

            // Only a downward pass through 199884 counts, and the test runs before the wall
            // clamps. triggerRecovery puts the ball exactly at 199884, so on the next update prevZ
            // is not above it and the test cannot fire again at once.
            if (prevZ > 199884 && position.z <= 199884) {
                if (App.distanceSquared(position, GameData.leftOffset) < GameData.anchorRadiusSquared) {
                    triggerRecovery(true);
                } else if (App.distanceSquared(position, GameData.rightOffset) < GameData.anchorRadiusSquared) {
                    triggerRecovery(true);
                }
            }

            // Each wall clamps the position and reflects that velocity component, keeping the
            // ball within ±917504 by ±491520.
            if (position.x > 917504) {
                position.x = 917504;
                velocity.x = -velocity.x;
            }
            if (position.x < -917504) {
                position.x = -917504;
                velocity.x = -velocity.x;
            }
            if (position.y > 491520) {
                position.y = 491520;
                velocity.y = -velocity.y;
            }
            if (position.y < -491520) {
                position.y = -491520;
                velocity.y = -velocity.y;
            }

            // The sound needs a fall faster than 6000 per update; then the vertical speed is
            // reversed and all three components are scaled by 45875 through mulInt. Mode 5
            // survives a bounce only while the scaled upward speed is at least 8192, and every
            // other flying mode returns to -1 on its first floor contact. Example: vz −12000 plays
            // the sound and becomes +12000 before scaling.
            if (position.z < 0) {
                if (velocity.z < RECOVERY_ANGLE_LIMIT) {
                    if (App.musicTracks[1].player != null && App.musicTracks[1].player.getState() == 300) { // Player.STARTED
                        SoundPlayer.play(1);
                    }
                }
                position.z = 0;
                velocity.z = -velocity.z;
                velocity.scaleBy(45875);
                if (mode != MODE_5 || velocity.z < 8192) {
                    setMode(-1);
                }
            }
            node.setOrientation2(ZERO_ORIENTATION);
        }
        // Runs in every mode, mode 7 included, so the nodes follow position after each update.
        updateTargets();
    }

    /**
     * Without forceReset the basket always counts. With it, the basket counts only when
     * App.randomInt(100) is at most threshold; otherwise the ball is relaunched in mode 6.
     */
    final void triggerRecovery(boolean forceReset) {
        SceneCanvas.resetInputFlags();
        // A ball at exactly x = 0 is sent to the left anchor.
        if (position.x > 0) {
            position.x = GameData.rightOffset.x;
            position.y = 0;
        } else {
            position.x = GameData.leftOffset.x;
            position.y = 0;
        }
        position.z = 199884;
        if (!forceReset || App.randomInt(100) <= threshold) {
            App.canvas.scoreBasket(forceReset);
            IntVector3 intVector3 = velocity;
            IntVector3 z = velocity;
            velocity.z = 0;
            z.y = 0;
            intVector3.x = 0;
            setMode(-1);
            return;
        }
        setMode(6);
        // The relaunch speed starts from the current speed, raised to at least 24576, and is
        // halved below.
        int length = velocity.length();
        if (length < 24576) {
            length = 24576;
        }
        // For non-negative randomInt results, x is negated on the positive-x side so the ball
        // heads back toward x = 0, and y is shifted by 65536 to cover both signs.
        velocity.x = position.x > 0 ? -App.randomInt(65536) : App.randomInt(65536);
        velocity.y = App.randomInt(131072) - 65536;
        velocity.z = App.randomInt(262144);
        // The random vector is scaled by (length / 2) divided by its own length through divInt, so
        // its direction is kept and its speed tracks half of length.
        velocity.scaleBy(FixedMath.divInt(length / 2, velocity.length()));
    }

    final boolean startApproach() {
        // targetIndex must be a valid player index here, because it is read before steerTowardTarget
        // checks the mode.
        IntVector3 targetPoint = App.canvas.players[targetIndex].getGoal();
        // distance and threshold use the position from before steerTowardTarget moves the ball,
        // while the velocity below uses the position after it.
        distance = App.distance(targetPoint, position);
        threshold = App.canvas.players[targetIndex].score(distance);
        // One frame per 24576 of distance, at least 20: 983040 gives 40 frames, while 200000 gives
        // 8, which is raised to 20.
        int frames = distance / 24576;
        if (frames < 20) {
            frames = 20;
        }
        steerTowardTarget();
        velocity.x = (targetPoint.x - position.x) / frames;
        velocity.y = (targetPoint.y - position.y) / frames;
        // Starting below the target, vz = dz / frames + 768 × (frames + 1) reaches the target
        // height on update number frames; 40 frames and dz 131072 give 3276 + 31488 = 34764. The
        // other branch uses frames instead of frames + 1, which gives 768 less.
        if (position.z < targetPoint.z) {
            velocity.z = ((targetPoint.z - position.z) / frames) - (((frames + 1) * -1536) / 2);
        } else {
            velocity.z = ((targetPoint.z - position.z) / frames) - ((frames * -1536) / 2);
        }
        setMode(4);
        return true;
    }

    final boolean startChase(int index) {
        // Only a ball in modes 0 to 3 is passed, so targetIndex equals mode when steerTowardTarget
        // runs below.
        if (mode < 0 || mode > 3) {
            return false;
        }
        chaseIndex = index;
        distance = App.distance(App.canvas.players[index].position, position);
        int frames = distance / 24576;
        // A distance of 50000 gives 2 frames, which is raised to 4.
        if (frames < 4) {
            frames = 4;
        }
        steerTowardTarget();
        velocity.x = (App.canvas.players[index].position.x - position.x) / frames;
        velocity.y = (App.canvas.players[index].position.y - position.y) / frames;
        // With a selected player, the arc ends at height 65536 by the same rule as startApproach.
        // Otherwise a fixed upward speed is used: frames × 1536 / 3 for near targets and / 4 for
        // far ones, so 6 frames gives 3072 or 2304.
        if (App.canvas.selectedPlayer >= 0) {
            int maxZ = 65536;
            if (position.z < maxZ) {
                velocity.z = ((maxZ - position.z) / frames) - (((frames + 1) * -1536) / 2);
            } else {
                velocity.z = ((maxZ - position.z) / frames) - ((frames * -1536) / 2);
            }
        } else if (distance < 611669) {
            velocity.z = -frames * -1536 / 3;
        } else {
            velocity.z = -frames * -1536 / 4;
        }
        setMode(MODE_5);
        return true;
    }

    /**
     * Stores the mode first, then updates the state that goes with it. -1 clears targetIndex and
     * the animation. 0 to 3 set targetIndex to the mode and clear the winner, leaving the
     * sequencer as it was, and only 0 and 1 also reset the input flags. 7 starts action 5. Any
     * other value, such as 4, 5 or 6, only clears the animation and keeps targetIndex.
     */
    final void setMode(int value) {
        mode = value;
        switch (mode) {
            case -1:
                sequencer.start(null);
                targetIndex = -1;
                App.canvas.clearWinner();
                break;
            case 0:
                targetIndex = 0;
                SceneCanvas.resetInputFlags();
                App.canvas.clearWinner();
                break;
            case 1:
                targetIndex = 1;
                SceneCanvas.resetInputFlags();
                App.canvas.clearWinner();
                break;
            case 2:
                targetIndex = 2;
                App.canvas.clearWinner();
                break;
            case 3:
                targetIndex = 3;
                App.canvas.clearWinner();
                break;
            case 7:
                applyAction(5);
                break;
            default:
                sequencer.start(null);
                break;
        }
    }
}
