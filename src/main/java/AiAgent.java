/**
 * Runs one of four court players as a per-frame state machine. step calls onTick, which reads the
 * current animation position and lets executeState move the player and fire ball events for the
 * active state. It then handles passes and input keys, or runs decide for computer play, and
 * finally writes position and heading to the output node. setState seeds the heading or glide
 * offsets, restarts the animation through applyStateLanes and, for the ball holder, forwards the
 * state to the ball. Sides 0 and 1 form one pair and sides 2 and 3 the other. Agents inspect each
 * other through App.canvas.players and share the static scratch and lastPosition buffers.
 */
public final class AiAgent {
   /**
    * The switches below use these numeric values directly, and the leader passes the raw value to
    * ball.setStatus, so renumbering means changing all of them.
    */
   static final int STATE_IDLE = 0;
   static final int STATE_HOLD = 1;
   static final int STATE_ATTACK = 2;
   static final int STATE_ATTACK_ALT = 3;
   static final int STATE_RETREAT = 4;
   static final int STATE_REGROUP = 5;
   static final int STATE_FLANK = 6;
   static final int STATE_PURSUE = 7;
   static final int STATE_GUARD = 8;
   static final int STATE_SUPPORT = 9;
   static final int STATE_CUT_OFF = 10;
   static final int STATE_SWEEP = 11;
   static final int STATE_CHARGE = 12;
   static final int STATE_BLOCK = 13;
   static final int STATE_SCREEN = 14;
   static final int STATE_INTERCEPT = 15;
   static final int STATE_HOLD_LINE = 16;
   static final int STATE_RECOVER = 17;
   static final int STATE_CAPTURE = 18;
   static final int STATE_ESCORT = 19;
   static final int STATE_WITHDRAW = 20;
   static final int STATE_BREAKOUT = 21;
   static final int STATE_REPOSITION = 22;
   static final int STATE_SPREAD = 23;
   static final int STATE_WAIT = 24;
   /**
    * Current STATE_* code. setState returns early when the code is unchanged, so code that needs
    * to restart a state's animation calls setState(0) and then the wanted state, as tryCapture
    * does.
    */
   int state;
   /**
    * One quarter turn in the fixed-point angle unit, half of the 205887 half turn that wrapAngle
    * works with; the methods below write this value as a literal.
    */
   private static final int ANGLE_OFFSET = 102943;
   /**
    * One eighth turn. The bearing tests in attackTarget, aimAt and chooseStrategy use this width.
    */
   private static final int NEAR_RANGE = 51471;
   /**
    * One sixteenth turn, the half-width isFar uses for a player blocking the line to the goal.
    */
   private static final int CLOSE_RANGE = 25735;
   /**
    * Court position, obtained from output.getTranslation2 at construction and written back through
    * setTranslation2 after every step.
    */
   final IntVector3 position;
   /**
    * Not a per-frame speed. For states 6, 9, 10, 11 and 20, setState stores the offset from the
    * start point to the goal here, and executeState places the player at goal minus a shrinking
    * fraction of it.
    */
   final IntVector3 velocity;
   /**
    * Court point the player walks toward through aimAt; decide and jitterTarget replace it once
    * the player comes within arriveRange or catchRadius of it.
    */
   final IntVector3 aimPoint;
   /**
    * heading.left holds the facing angle in angleTo's convention. steerTowards turns it gradually,
    * and some states set it directly.
    */
   final Rect heading;
   /**
    * Distance covered by each advance call; initLane sets 12288, and advance cuts it to two thirds
    * for the ball holder.
    */
   int stepSize;
   /**
    * Difficulty factor clamped to 1..10 by initLane. Random checks such as randomInt((11 -
    * aggression) * 2) == 0 pass more often as it grows.
    */
   int aggression;
   /**
    * Index of this agent in App.canvas.players, and the ball.mode value that means this agent
    * holds the ball.
    */
   final int side;
   /**
    * Partner in the same pair: 0 and 1 swap, and 2 and 3 swap.
    */
   final int oppositeSide;
   /**
    * Opposing player followed in states 16 and 21; it is set by decide's marking code and by
    * isNearest.
    */
   int targetIndex;
   /**
    * Player chosen by attackTarget. States 8, 13, 14, 15 and 18 use it for their facing and pass
    * it to ball.startChase.
    */
   private int selectedIndex;
   /**
    * Heading that the timed states turn toward each frame; setState computes it once on entry.
    */
   int desiredHeading;
   /**
    * 1 for sides 0 and 1, which makes getGoal return rightOffset; 0 for sides 2 and 3.
    */
   final int isRightSide;
   /**
    * Shared temporary vector. angleTo, separate, advance and chooseDirection all write it, so a
    * value left here survives only until the next of those calls.
    */
   static final IntVector3 scratch = new IntVector3();
   /**
    * Position before the latest move. separate measures its push direction from here to the other
    * player.
    */
   static final IntVector3 lastPosition = new IntVector3();
   String playerName;
   int laneGroup;
   int variant;
   int stateTimer;
   /**
    * Per-game event counters that initLane resets. tryCapture and executeState raise the steal,
    * tackle, clearance, arrival and miss counts as those events happen.
    */
   int blockCount;
   int stealCount;
   int shotCount;
   int clearanceCount;
   int tackleCount;
   int arrivalCount;
   int missCount;
   /** Two-pointers (dunks among them), dunks and three-pointers this player scored, counted by SceneCanvas.scoreBasket. */
   int twoPointers;
   int dunks;
   int threePointers;
   /**
    * Index into App.canvas.kits of the texture applied to this player's appearance; initLane picks
    * it.
    */
   int kitIndex;
   public final NodeWrapper output;
   /**
    * Sequencer that state animations drive: ownLanes or otherLanes, chosen by laneGroup in
    * initLane, which also hides the other one.
    */
   KeyframeSequencer activeLanes;
   final KeyframeSequencer ownLanes;
   final KeyframeSequencer otherLanes;
   /**
    * Animation position at which the glide states 9, 10, 11 and 20 finish. applyStateLanes sets
    * threshold and threshold2 to the same value for each of these states.
    */
   int threshold;
   int threshold2;
   /**
    * Animation position read in onTick, from 0 to 65536. executeState fires one-off events by
    * testing prevTick < T <= tick, which passes on exactly one frame per run of the animation.
    */
   int tick;
   int prevTick;
   private static final int ZERO = 0;
   /**
    * Fixed-point 1.0; the code writes 65536 as a literal wherever it needs it, for example when
    * normalising in angleTo.
    */
   private static final int ONE = 65536;
   /**
    * True while a one-shot state animation runs. onTick then drives executeState from the
    * animation position and returns the player to state 1 at the end. applyStateLanes clears it
    * for the looping states 1, 2, 12, 16, 21 and unlisted codes, and setTarget clears it in states
    * 4 and 17. attackTarget refuses to act while it is set, and other agents read it before a
    * steal.
    */
   boolean canRetreat;

   AiAgent(int side, NodeWrapper output, NodeWrapper[] ownNodes, NodeWrapper[] otherNodes) {
      this.side = side;
      // Worked values: side 0 gives 1, side 1 gives 0, side 2 gives 5 - 2 = 3, and side 3 gives 2.
      this.oppositeSide = this.side < 2 ? 1 - this.side : 5 - this.side;
      this.isRightSide = this.side < 2 ? 1 : 0;
      this.output = output;
      this.ownLanes = new KeyframeSequencer(ownNodes);
      this.otherLanes = new KeyframeSequencer(otherNodes);
      this.activeLanes = this.ownLanes;
      // position is obtained from the node, and step writes it back each frame.
      this.position = this.output.getTranslation2();
      this.velocity = new IntVector3();
      this.heading = new Rect(0, new IntVector3(0, 0, 65536));
      this.aimPoint = new IntVector3();
   }

   /**
    * Prepares the agent for a new match lane by loading its name and two entries of the four-value
    * lane record, resetting counters, setting difficulty and choosing which lane set and kit are
    * visible.
    */
   final void initLane(int lane) {
      this.playerName = App.teamSubtitles[lane];
      int base = lane * 4;
      this.laneGroup = GameData.laneData[base + 2];
      this.variant = GameData.laneData[base + 3];
      this.arrivalCount = 0;
      this.missCount = 0;
      this.twoPointers = 0;
      this.dunks = 0;
      this.threePointers = 0;
      this.stepSize = 12288;
      this.stealCount = 0;
      this.tackleCount = 0;
      this.clearanceCount = 0;
      this.shotCount = 0;
      this.blockCount = 0;
      this.stateTimer = 0;
      // savedMode 0 gives 1, 1 gives 5, 2 gives 9, and 3 gives 13, which the clamp below cuts to
      // 10.
      this.aggression = 1 + SettingsForm.savedMode * 4;
      if (this.aggression < 1) {
         this.aggression = 1;
      }

      if (this.aggression > 10) {
         this.aggression = 10;
      }

      // Only the chosen sequencer stays visible. The other one is faded to alpha 0 but is still
      // animated by update.
      this.activeLanes = this.laneGroup < 2 ? this.ownLanes : this.otherLanes;
      KeyframeSequencer other = this.laneGroup < 2 ? this.otherLanes : this.ownLanes;

      int i;
      for (i = 0; i < other.nodes.length; i++) {
         other.nodes[i].setAlpha(0);
      }

      for (i = 0; i < this.activeLanes.nodes.length; i++) {
         this.activeLanes.nodes[i].setAlpha(65536);
      }

      if (this.side < 2) {
         this.kitIndex = SceneCanvas.homeKit(App.canvas.homeIndex);
      } else {
         this.kitIndex = SceneCanvas.awayKit(App.canvas.awayIndex);
      }

      // The second lane group uses the next kit; the clamp keeps the index inside kits when the
      // base kit is the last one.
      this.kitIndex += this.laneGroup < 2 ? 0 : 1;
      if (this.kitIndex >= App.canvas.kits.length) {
         this.kitIndex = App.canvas.kits.length - 1;
      }

      App.canvas.playerAppearances[this.side].setTexture(App.canvas.kits[this.kitIndex]);
   }

   /**
    * Places the player at a court point facing target and puts it in state 1. It then restarts
    * both sequencers on animation 0 from position 0, so the hidden set stays in step if initLane
    * later swaps them. setState(1) does nothing when the state is already 1, which is why the
    * sequencers are restarted here directly.
    */
   public final void update(int courtX, int courtY, IntVector3 target) {
      this.position.x = courtX;
      this.position.y = courtY;
      this.heading.left = this.angleTo(target);
      this.output.setTranslation2(this.position);
      this.output.setOrientation2(this.heading);
      this.setState(1);
      this.ownLanes.start(App.animations[0], true);
      this.ownLanes.setRange(0, 65536);
      this.ownLanes.seek(0);
      this.ownLanes.activate();
      this.ownLanes.advance(0);
      this.otherLanes.start(App.animations[0], true);
      this.otherLanes.setRange(0, 65536);
      this.otherLanes.seek(0);
      this.otherLanes.activate();
      this.otherLanes.advance(0);
   }

   /**
    * Maps the current state to its animation. Looping animations (start with true) go to the
    * held-ball and chase states, which keep canRetreat false. Every other listed state plays once
    * with canRetreat true, so onTick ends it at position 65536. The leader gets different loops in
    * states 1 and 2.
    */
   private void applyStateLanes() {
      this.canRetreat = true;
      switch (this.state) {
         case 1:
         case 12:
         case 16:
         case 21:
            this.canRetreat = false;
            if (this.isLeader()) {
               this.activeLanes.start(App.animations[3], true);
            } else {
               this.activeLanes.start(App.animations[0], true);
            }
            break;
         case 2:
            this.canRetreat = false;
            if (this.isLeader()) {
               this.activeLanes.start(App.animations[2], true);
            } else {
               this.activeLanes.start(App.animations[1], true);
            }
            break;
         case 3:
            SoundPlayer.play(2);
            this.activeLanes.start(App.animations[10]);
            break;
         case 4:
         case 6:
            this.activeLanes.start(App.animations[5]);
            break;
         case 5:
            this.activeLanes.start(App.animations[9]);
            break;
         case 7:
            this.activeLanes.start(App.animations[11]);
            break;
         case 8:
            this.activeLanes.start(App.animations[4]);
            break;
         case 9:
            // The glide in executeState reaches the goal when the animation position passes this
            // value, 27962 of 65536, a little under half the animation.
            this.threshold = 27962;
            this.threshold2 = 27962;
            this.activeLanes.start(App.animations[6]);
            break;
         case 10:
            this.threshold = 40049;
            this.threshold2 = 40049;
            this.activeLanes.start(App.animations[7]);
            break;
         case 11:
            this.threshold = 44938;
            this.threshold2 = 44938;
            this.activeLanes.start(App.animations[8]);
            break;
         case 13:
            this.activeLanes.start(App.animations[12]);
            break;
         case 14:
            this.activeLanes.start(App.animations[13]);
            break;
         case 15:
            this.activeLanes.start(App.animations[14]);
            break;
         case 17:
            this.activeLanes.start(App.animations[26]);
            break;
         case 18:
            this.activeLanes.start(App.animations[28]);
            break;
         case 19:
            this.activeLanes.start(App.animations[33]);
            break;
         case 20:
            this.threshold = 27962;
            this.threshold2 = 27962;
            this.activeLanes.start(App.animations[31]);
            break;
         case 23:
            this.activeLanes.start(App.animations[37]);
            break;
         case 24:
            this.activeLanes.start(App.animations[39]);
            break;
         default:
            this.canRetreat = false;
            this.activeLanes.start(App.animations[0], true);
      }

      // Zeroing the clock keeps executeState's crossing tests from comparing against the previous
      // state's final position on the first frame.
      this.prevTick = 0;
      this.tick = 0;
      this.activeLanes.setRange(0, 65536);
      this.activeLanes.seek(0);
      this.activeLanes.activate();
   }

   /**
    * Switches to newState and seeds it. The facing states store a desiredHeading: 13 turns a half
    * turn away from the chosen player, 14 and 15 a quarter turn to either side, and 17 a half turn
    * away from the goal. The glide states face the goal at once and record the start-to-goal
    * offset. The ball holder's new state also goes to ball.applyAction.
    */
   final void setState(int newState) {
      if (this.state == newState) {
         return;
      }

      this.state = newState;
      switch (this.state) {
         case 4:
            this.desiredHeading = this.angleTo(this.getGoal());
            break;
         case 6:
            IntVector3 flankGoal = this.getGoal();
            this.desiredHeading = this.angleTo(flankGoal);
            // executeState later sets position to goal minus this offset times a scale that drops
            // from 1 to 0, so the stored offset makes the player slide from where it stood onto
            // the goal.
            this.velocity.x = flankGoal.x - this.position.x;
            this.velocity.y = flankGoal.y - this.position.y;
            break;
         case 8:
         case 18:
            this.desiredHeading = this.angleTo(App.canvas.players[this.selectedIndex].position);
            break;
         case 9:
         case 10:
         case 11:
         case 20:
            IntVector3 goal = this.getGoal();
            this.heading.left = this.angleTo(goal);
            this.velocity.x = goal.x - this.position.x;
            this.velocity.y = goal.y - this.position.y;
            break;
         case 13:
            this.desiredHeading = wrapAngle(this.angleTo(App.canvas.players[this.selectedIndex].position) + 205887);
            break;
         case 14:
            this.desiredHeading = wrapAngle(this.angleTo(App.canvas.players[this.selectedIndex].position) - 102943);
            break;
         case 15:
            this.desiredHeading = wrapAngle(this.angleTo(App.canvas.players[this.selectedIndex].position) + 102943);
            break;
         case 17:
            this.desiredHeading = wrapAngle(this.angleTo(this.getGoal()) + 205887);
      }

      this.applyStateLanes();
      if (this.isLeader()) {
         App.canvas.ball.applyAction(this.state);
      }
   }

   /**
    * Sets the walk target. In states 4 and 17, clearing canRetreat stops onTick from running
    * executeState for the rest of that state's animation.
    */
   final void setTarget(int x, int y) {
      if (this.state == 4 || this.state == 17) {
         this.canRetreat = false;
      }

      this.aimPoint.x = x;
      this.aimPoint.y = y;
   }

   // Keeps a fixed-point angle within one half turn either side of zero.
   static int wrapAngle(int angle) {
      // 411774 is a full turn. Only one correction is applied, so an input must lie within one and
      // a half turns of zero to come out in range; for example, 300000 becomes -111774.
      if (angle > 205887) {
         angle -= 411774;
      } else if (angle < -205887) {
         angle += 411774;
      }

      return angle;
   }

   final boolean isLeader() {
      // ball.mode holds an agent index 0 to 3 while an agent has the ball. Other codes, such as
      // -1, 4, 5 and 6, mean no agent holds it.
      return App.canvas.ball.mode == 0 + this.side;
   }

   /**
    * Picks a new walk target. When randomInt((20 - aggression) / 4) returns 0 (bound 4 at
    * aggression 1, 2 at aggression 10) the target is the goal. Otherwise it is a random point with
    * non-negative x for sides 0 and 1, non-positive x for sides 2 and 3, and y between -491520 and
    * 491520.
    */
   final void jitterTarget() {
      if (App.randomInt((20 - this.aggression) / 4) == 0) {
         this.aimPoint.x = this.getGoal().x;
         this.aimPoint.y = this.getGoal().y;
      } else if (this.side < 2) {
         this.aimPoint.x = App.randomInt(917504);
         this.aimPoint.y = App.randomInt(983040) - 491520;
      } else {
         this.aimPoint.x = -App.randomInt(917504);
         this.aimPoint.y = App.randomInt(983040) - 491520;
      }
   }

   /**
    * Returns a shared GameData vector, so callers only read it.
    */
   final IntVector3 getGoal() {
      return this.isRightSide == 0 ? GameData.leftOffset : GameData.rightOffset;
   }

   /**
    * Normalises the flat offset to the goal to unit length and takes acos of its x part, which
    * gives 0 to a half turn. The result is negated when y is negative and shifted by a quarter
    * turn, giving values from -102944 to 308830 without wrapping. A target straight along +x gives
    * acos(1) = 0, so the result is 102943. Callers pass differences of these angles through
    * wrapAngle.
    */
   final int angleTo(IntVector3 goal) {
      scratch.x = goal.x - this.position.x;
      scratch.y = goal.y - this.position.y;
      scratch.z = 0;
      scratch.scaleBy(FixedMath.divInt(65536, scratch.length()));
      int angle = FixedMath.acosFixed(scratch.x);
      if (scratch.y < 0) {
         angle = -angle;
      }

      return angle + 102943;
   }

   /**
    * Only a ball holder outside a one-shot state acts. The bearing of the chosen player relative
    * to the facing sets the move: within an eighth turn gives 8, or 18 when already in state 2.
    * Between an eighth and three eighths of a turn gives 15 on the negative side and 14 on the
    * positive side, and anything further gives 13. For example, rel = -80000 gives state 15.
    */
   final void attackTarget(int selectedIndex) {
      if (this.isLeader() && !this.canRetreat) {
         this.selectedIndex = selectedIndex;
         int rel = wrapAngle(this.angleTo(App.canvas.players[selectedIndex].position) - this.heading.left);
         if (rel >= -51471 && rel <= 51471) {
            this.setState(this.state == 2 ? 18 : 8);
         } else if (rel < -51471 && rel > -154413) {
            this.setState(15);
         } else if (rel > 51471 && rel < 154413) {
            this.setState(14);
         } else {
            this.setState(13);
         }
      }
   }

   /**
    * Turns the facing toward targetHeading by the shorter way, since the difference is wrapped, at
    * a half turn per 500 units of frameDelta; a frameDelta of 50 turns 20588 per call. It snaps
    * exactly onto the target when the rest fits in one step and returns true only then.
    */
   private boolean steerTowards(int targetHeading) {
      if (this.heading.left == targetHeading) {
         return true;
      } else {
         int rel = wrapAngle(targetHeading - this.heading.left);
         int step = App.canvas.frameDelta * 205887 / 500;
         if (rel > step) {
            this.heading.left += step;
         } else {
            if (rel >= -step) {
               this.heading.left = targetHeading;
               return true;
            }

            this.heading.left -= step;
         }

         return false;
      }
   }

   /**
    * Pushes this player out of each other player within tackleRange. The push runs along the unit
    * line from that player to the previous position and leaves the current offset's component on
    * that line at 65536. The court clamp is skipped in canvas states 2, 3 and 5, when players may
    * stand off court.
    */
   private void separate() {
      for (int other = 0; other < 4; other++) {
         if (this.side != other && App.distanceSquared(App.canvas.players[other].position, this.position) < GameData.tackleRange) {
            scratch.x = lastPosition.x - App.canvas.players[other].position.x;
            scratch.y = lastPosition.y - App.canvas.players[other].position.y;
            scratch.scaleBy(FixedMath.divInt(65536, scratch.length()));
            int sum = FixedMath.mulInt(this.position.x - App.canvas.players[other].position.x, scratch.x)
               + FixedMath.mulInt(this.position.y - App.canvas.players[other].position.y, scratch.y);
            scratch.scaleBy(65536 - sum);
            this.position.add(scratch);
         }
      }

      // The clamp bounds are x in ±917504 and y in ±491520.
      if (App.canvas.state != 2 && App.canvas.state != 3 && App.canvas.state != 5) {
         if (this.position.x > 917504) {
            this.position.x = 917504;
         } else if (this.position.x < -917504) {
            this.position.x = -917504;
         }

         if (this.position.y > 491520) {
            this.position.y = 491520;
         } else if (this.position.y < -491520) {
            this.position.y = -491520;
         }
      }
   }

   /**
    * Steps along the facing. The quarter turn is subtracted because angleTo adds one. The position
    * is saved to lastPosition before the move so that separate can push back from it. A negative
    * speed walks backward, as state 24 uses; the ball holder moves two thirds as far, so 12288
    * becomes 8192.
    */
   private void advance(int speed) {
      if (this.isLeader()) {
         speed = speed * 2 / 3;
      }

      App.fromPolar(scratch, speed, this.heading.left - 102943);
      lastPosition.x = this.position.x;
      lastPosition.y = this.position.y;
      this.position.add(scratch);
      this.separate();
   }

   /**
    * True when player other's bearing differs from the bearing to this agent's goal by more than a
    * sixteenth turn.
    */
   private boolean isFar(int other) {
      int rel = wrapAngle(this.angleTo(App.canvas.players[other].position) - this.angleTo(this.getGoal()));
      return rel < -25735 || rel > 25735;
   }

   /**
    * The loop includes the partner, so any other player within a sixteenth turn of the goal line
    * blocks it.
    */
   private boolean isClear() {
      for (int index = 0; index < 4; index++) {
         if (index != this.side && !this.isFar(index)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Starts from the heading toward target. Each other player within squared distance 278784 that
    * lies within an eighth turn of the current heading shifts it by an eighth turn away; the
    * shifts add up in index order. rallyTo then walks the adjusted heading.
    */
   private void aimAt(IntVector3 target) {
      int angle = this.angleTo(target);

      for (int index = 0; index < 4; index++) {
         if (this.side != index && App.distanceSquared(this.position, App.canvas.players[index].position) <= 278784) {
            int rel = wrapAngle(this.angleTo(App.canvas.players[index].position) - angle);
            if (rel >= -51471 && rel <= 51471) {
               angle = wrapAngle(rel > 0 ? angle - 51471 : angle + 51471);
            }
         }
      }

      this.rallyTo(angle);
   }

   /**
    * A player is unsafe only when it is within farRange and more than 180152, seven sixteenths of
    * a turn, from this agent's facing, which means close and nearly behind.
    */
   private boolean isSafe(int index) {
      if (App.distanceSquared(this.position, App.canvas.players[index].position) > GameData.farRange) {
         return true;
      } else {
         int rel = wrapAngle(this.angleTo(App.canvas.players[index].position) - this.heading.left);
         return rel > -180152 && rel < 180152;
      }
   }

   /**
    * Steers and steps toward targetHeading and enters state 2. A ball holder in canvas state 0
    * that is asked to turn nearly around backs off instead with state 24 if either opposing player
    * is close behind.
    */
   private void rallyTo(int targetHeading) {
      if (this.isLeader() && App.canvas.state == 0) {
         int rel = wrapAngle(targetHeading - this.heading.left);
         if (rel < -180152 || rel > 180152) {
            if (this.side < 2) {
               if (!this.isSafe(2)) {
                  this.setState(24);
                  return;
               }

               if (!this.isSafe(3)) {
                  this.setState(24);
                  return;
               }
            } else {
               if (!this.isSafe(0)) {
                  this.setState(24);
                  return;
               }

               if (!this.isSafe(1)) {
                  this.setState(24);
                  return;
               }
            }
         }
      }

      this.steerTowards(targetHeading);
      this.advance(this.stepSize);
      this.setState(2);
   }

   /**
    * Takes a loose ball that lies within catchRadius and no higher than 8192. A ball held by an
    * agent (mode 0 to 3) cannot be taken. During play, a mode 6 ball counts as a tackle, and a
    * mode 5 ball counts as a steal unless this agent was its targetIndex. setState(0) then
    * setState(1) forces the held-ball animation to restart even when the state was already 1.
    */
   private boolean tryCapture() {
      if (App.distanceSquared(this.position, App.canvas.ball.position) <= GameData.catchRadius && App.canvas.ball.position.z <= 8192) {
         int owner = App.canvas.ball.mode;
         if (owner >= 0 && owner <= 3) {
            return false;
         } else {
            if (App.canvas.state == 0) {
               if (owner == 6) {
                  this.tackleCount++;
                  App.canvas.cameraMode = 1;
                  App.canvas.showMessage(this.playerName, this.side / 2, 1);
               } else if (owner == 5 && this.side != App.canvas.ball.targetIndex) {
                  this.stealCount++;
                  App.canvas.cameraMode = 1;
                  App.canvas.showMessage(this.playerName, this.side / 2, 0);
               }
            }

            App.canvas.ball.setMode(0 + this.side);
            this.setState(0);
            this.setState(1);
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Runs one frame of the current state with tick and prevTick already updated. One-off events
    * use crossing tests on tick, and the glides compute position directly from tick rather than
    * adding to it.
    */
   private void executeState() {
      switch (this.state) {
         case 3:
            if (App.canvas.ball.mode >= 0 && App.canvas.ball.mode <= 3) {
               int other = App.canvas.ball.mode;
               // The steal fires once, at position 34952. It needs an opposing holder that is not
               // itself in a one-shot state, a reach check that passes, and the ball's permission.
               if (this.prevTick < 34952 && this.tick >= 34952 && other != this.side && other != this.oppositeSide && this.canRetreatTo(other, true) && !App.canvas.players[other].canRetreat && App.canvas.ball.canTrigger()) {
                  App.canvas.ball.setMode(0 + this.side);
                  App.canvas.players[other].setState(0);
                  App.canvas.players[other].setState(1);
                  this.setState(1);
                  this.stealCount++;
                  App.canvas.cameraMode = 1;
                  App.canvas.showMessage(this.playerName, this.side / 2, 0);
                  break;
               }
            }

            if (!this.isLeader()) {
               this.steerTowards(this.angleTo(App.canvas.ball.position));
            }
            break;
         case 4:
            this.steerTowards(this.desiredHeading);
            // At the halfway crossing (32768 of 65536) the ball is released. A ball.distance under
            // 474415 counts as an arrival, otherwise as a miss.
            if (this.prevTick < 32768 && this.tick >= 32768) {
               App.canvas.ball.startApproach();
               if (App.canvas.ball.distance < 474415) {
                  this.arrivalCount++;
               } else {
                  this.missCount++;
               }
            }
            break;
         case 5:
            if (!this.isLeader()) {
               // A jumping non-holder acts at the halfway point only if the ball is loose, lower
               // than 262144 and within squared distance 112896.
               if (this.prevTick < 32768
                  && this.tick >= 32768
                  && (App.canvas.ball.mode < 0 || App.canvas.ball.mode > 3)
                  && App.canvas.ball.position.z < 262144
                  && App.distanceSquared(this.position, App.canvas.ball.position) <= 112896) {
                  int owner = App.canvas.ball.mode;
                  if (owner == 4) {
                     // With owner 4, a nonzero possession count is credited as a clearance;
                     // otherwise the basket counts. Either way this agent takes the ball.
                     if (App.canvas.ball.velocity.z > 0) {
                        this.clearanceCount++;
                        App.canvas.showMessage(this.playerName, this.side / 2, 3);
                     } else {
                        App.canvas.scoreBasket(true);
                        App.canvas.showMessage(Messages.messages[70], 2, -1);
                     }

                     App.canvas.ball.setMode(0 + this.side);
                  } else if (owner == 6) {
                     App.canvas.ball.setMode(0 + this.side);
                     this.tackleCount++;
                     App.canvas.cameraMode = 1;
                     App.canvas.showMessage(this.playerName, this.side / 2, 1);
                     this.setState(19);
                  }
                  // The break ends the frame after the owner check even when the owner is neither
                  // 4 nor 6.
                  break;
               }

               if (App.canvas.state != 1) {
                  this.steerTowards(this.angleTo(App.canvas.ball.position));
                  // Between positions 15123 and 50412 the player closes on the ball, by at most
                  // stepSize per frame: a longer offset is scaled down to stepSize.
                  if (this.tick >= 15123 && this.tick < 50412) {
                     scratch.x = App.canvas.ball.position.x - this.position.x;
                     scratch.y = App.canvas.ball.position.y - this.position.y;
                     scratch.z = 0;
                     int len = scratch.length();
                     if (len > this.stepSize) {
                        scratch.scaleBy(FixedMath.divInt(this.stepSize, len));
                     }

                     lastPosition.x = this.position.x;
                     lastPosition.y = this.position.y;
                     this.position.add(scratch);
                     this.separate();
                  }
               }
            }
            break;
         case 6:
            IntVector3 flankGoal = this.getGoal();
            this.steerTowards(this.desiredHeading);
            if (this.tick > 18350 && this.tick < 39321) {
               // Scale falls from 1 at position 18350 (20971 / 20971) to 0 at 39321. At position
               // 28836 it is 10485 / 20971, about one half, so the player stands midway between
               // start and goal.
               int scale = FixedMath.divInt(39321 - this.tick, 20971);
               this.position.x = flankGoal.x - FixedMath.mulInt(this.velocity.x, scale);
               this.position.y = flankGoal.y - FixedMath.mulInt(this.velocity.y, scale);
            }

            // Snaps exactly onto the goal on the crossing frame, since the glide stops one frame
            // short, and signals the ball with distance 1.
            if (this.prevTick < 39321 && this.tick >= 39321) {
               this.position.x = flankGoal.x;
               this.position.y = flankGoal.y;
               this.arrivalCount++;
               App.canvas.ball.distance = 1;
               App.canvas.ball.triggerRecovery(false);
            }
            break;
         case 7:
            // The position reaches 65536 only on onTick's final call, so this shift of 49152 along
            // the facing and the half turn happen once, at the end.
            if (this.tick >= 65536) {
               this.position.x = this.position.x + FixedMath.mulInt(49152, FixedMath.cosDeg(this.heading.left));
               this.position.y = this.position.y + FixedMath.mulInt(49152, FixedMath.sinDeg(this.heading.left));
               this.heading.left = wrapAngle(this.heading.left + 205887);
            }
            break;
         case 8:
         case 13:
         case 14:
         case 15:
            this.steerTowards(this.desiredHeading);
            // At position 26214 the ball starts toward selectedIndex.
            if (this.prevTick < 26214 && this.tick >= 26214) {
               App.canvas.ball.startChase(this.selectedIndex);
            }
            break;
         case 9:
         case 10:
         case 11:
         case 20:
            IntVector3 goal = this.getGoal();
            if (this.tick < this.threshold) {
               // Scale runs from 1 at position 0 to 0 at threshold. With threshold 27962 and tick
               // 13981 it is one half, putting the player midway. The else branch fires on the
               // first frame past threshold, because threshold2 equals it, and snaps onto the goal
               // with ball.distance 0.
               int scale = FixedMath.divInt(this.threshold - this.tick, this.threshold);
               this.position.x = goal.x - FixedMath.mulInt(this.velocity.x, scale);
               this.position.y = goal.y - FixedMath.mulInt(this.velocity.y, scale);
            } else if (this.prevTick < this.threshold2 && this.tick >= this.threshold2) {
               this.position.x = goal.x;
               this.position.y = goal.y;
               this.arrivalCount++;
               App.canvas.ball.distance = 0;
               App.canvas.ball.triggerRecovery(false);
            }
            break;
         case 12:
            // Looping state: the player keeps facing the ball and grabs it whenever tryCapture's
            // reach and height rules allow.
            this.steerTowards(this.angleTo(App.canvas.ball.position));
            this.tryCapture();
            break;
         case 16:
            // offset is measured along x with its sign flipped for sides 0 and 1. The mark ends
            // when it drops below 131072 * aggression / 10 (65536 at aggression 5) or when the
            // target leaves interceptRange.
            int offset = this.position.x - App.canvas.players[this.targetIndex].position.x;
            if (this.side < 2) {
               offset = -offset;
            }

            if (offset < 131072 * this.aggression / 10 || App.distanceSquared(this.position, App.canvas.players[this.targetIndex].position) > GameData.interceptRange) {
               this.setState(1);
               return;
            }

            this.steerTowards(this.angleTo(App.canvas.players[this.targetIndex].position));
            // Against a holder the player tries a jump first (canSwap), then a steal; otherwise a
            // high loose ball nearby also starts a jump.
            if (App.canvas.players[this.targetIndex].isLeader()) {
               if (this.canSwap(this.targetIndex)) {
                  this.setState(5);
                  return;
               }

               if (this.canRetreatTo(this.targetIndex, false)) {
                  this.setState(3);
                  return;
               }
               break;
            } else if ((App.canvas.ball.mode < 0 || App.canvas.ball.mode > 3)
               && App.canvas.ball.position.z > 131072
               && App.distanceSquared(this.position, App.canvas.ball.position) <= 112896) {
               this.setState(5);
               return;
            }

            this.tryCapture();
            break;
         case 17:
            this.steerTowards(this.desiredHeading);
            if (this.prevTick < 27118 && this.tick >= 27118) {
               App.canvas.ball.startApproach();
               if (App.canvas.ball.distance < 474415) {
                  this.arrivalCount++;
               } else {
                  this.missCount++;
               }
            } else if (this.tick >= 65536) {
               // After the animation ends the player faces the goal directly.
               this.heading.left = this.angleTo(this.getGoal());
            }
            break;
         case 18:
            this.steerTowards(this.desiredHeading);
            this.advance(this.stepSize);
            // Unlike 8, state 18 keeps walking and releases the ball later, at two thirds of the
            // animation (43690).
            if (this.prevTick < 43690 && this.tick >= 43690) {
               App.canvas.ball.startChase(this.selectedIndex);
            }
            break;
         case 21:
            // players[oppositeSide] is the other agent of this pair. The state ends when the target
            // leaves mediumThreat, or when that partner is farther from this agent than from its
            // own nearest agent of the other pair.
            if (App.distanceSquared(this.position, App.canvas.players[this.targetIndex].position) > GameData.mediumThreat
               || App.distanceSquared(this.position, App.canvas.players[this.oppositeSide].position) > App.canvas.players[this.oppositeSide].minOtherDistance()) {
               this.setState(1);
               return;
            }

            // The player turns toward its partner and takes the ball if it drops within reach.
            this.steerTowards(this.angleTo(App.canvas.players[this.oppositeSide].position));
            this.tryCapture();
            break;
         case 22:
            this.advance(this.stepSize);
            break;
         case 23:
            // Mirror of state 7: at the end the player steps 49152 backward along the facing and
            // turns half around.
            if (this.tick >= 65536) {
               this.position.x = this.position.x - FixedMath.mulInt(49152, FixedMath.cosDeg(this.heading.left));
               this.position.y = this.position.y - FixedMath.mulInt(49152, FixedMath.sinDeg(this.heading.left));
               this.heading.left = wrapAngle(this.heading.left + 205887);
            }
            break;
         case 24:
            // Backs away at half speed while the evade animation plays.
            this.advance(-this.stepSize / 2);
      }
   }

   /**
    * Picks the move toward the goal. Facing within an eighth turn with a clear line, a distance
    * between lowerBand and upperBand gives state 20 for the selected player or a random one of 9,
    * 10 and 11. A distance between forwardBand and maxBand gives 6. Otherwise a facing within a
    * quarter turn gives 4, and anything else gives 17.
    */
   private void chooseStrategy() {
      int rel = wrapAngle(this.angleTo(this.getGoal()) - this.heading.left);
      int dist = App.distanceSquared(this.position, this.getGoal());
      if (rel >= -51471 && rel <= 51471 && this.isClear()) {
         if (dist > GameData.lowerBand && dist <= GameData.upperBand) {
            if (App.canvas.selectedPlayer == this.side) {
               this.setState(20);
            } else {
               this.setState(9 + App.randomInt(3));
            }

            return;
         }

         if (dist > GameData.forwardBand && dist <= GameData.maxBand) {
            this.setState(6);
            return;
         }
      }

      if (rel >= -102943 && rel <= 102943) {
         this.setState(4);
      } else {
         this.setState(17);
      }
   }

   /**
    * True on the single frame when opposing player index passes position 16384 of a steal (state
    * 3) while the reach check, run with this agent's heading, places index within 128678 of that
    * heading and near the ball.
    */
   private boolean isDeparting(int index) {
      AiAgent player = App.canvas.players[index];
      int limit = 16384;
      return player.state == 3 && player.prevTick <= 16384 && player.tick > 16384 && App.canvas.players[index].canRetreatTo(this.side, true);
   }

   private boolean isSupported() {
      if (this.side < 2) {
         if (this.isDeparting(2)) {
            return true;
         }

         if (this.isDeparting(3)) {
            return true;
         }
      } else {
         if (this.isDeparting(0)) {
            return true;
         }

         if (this.isDeparting(1)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Squared distance to the nearer of the two opposing players.
    */
   private int minOtherDistance() {
      int first;
      int second;
      if (this.side < 2) {
         first = App.distanceSquared(this.position, App.canvas.players[2].position);
         second = App.distanceSquared(this.position, App.canvas.players[3].position);
      } else {
         first = App.distanceSquared(this.position, App.canvas.players[0].position);
         second = App.distanceSquared(this.position, App.canvas.players[1].position);
      }

      return first < second ? first : second;
   }

   private int evaluateGoal() {
      return this.score(App.distance(this.getGoal(), this.position));
   }

   /**
    * Starts from lookupTable(distance, variant). It subtracts 15 or 5 when an opponent is within
    * lowThreat or mediumThreat and adds 10 when the nearest is at least 278784 away. The score
    * lead then changes it: sides 2 and 3 lose points and gain (aggression - 5) * 2, while sides 0
    * and 1 gain points at difficulty 0. The selected player gets 30 more, and the result never
    * drops below 1. Example for side 2: base 40, opponent within lowThreat gives 25, lead 12 gives
    * 20, aggression 8 gives 26.
    */
   final int score(int distance) {
      int score = SceneCanvas.lookupTable(distance, this.variant);
      int minDist = this.minOtherDistance();
      if (minDist <= GameData.lowThreat) {
         score -= 15;
      } else if (minDist <= GameData.mediumThreat) {
         score -= 5;
      } else if (minDist >= 278784) {
         score += 10;
      }

      int lead = App.canvas.opponentScore - App.canvas.playerScore;
      if (this.side >= 2) {
         if (lead > 16) {
            score -= lead > 22 && distance > 474415 ? 30 : 10;
         } else if (lead > 10) {
            score -= 5;
         }

         score += (this.aggression - 5) * 2;
      } else if (App.canvas.difficulty == 0) {
         if (lead > 20) {
            score += 25;
         } else if (lead > 10) {
            score += 15;
         } else if (lead > 5) {
            score += 10;
         }
      }

      if (App.canvas.selectedPlayer == this.side) {
         score += 30;
      }

      if (score < 1) {
         score = 1;
      }

      return score;
   }

   /**
    * Sets targetIndex to the opponent nearer the partner, even when returning false. Returns true
    * when this agent is at least as close to the partner as both opponents and that opponent is
    * within mediumThreat.
    */
   private boolean isNearest() {
      IntVector3 other = App.canvas.players[this.oppositeSide].position;
      int dist = App.distanceSquared(other, this.position);
      int first;
      int second;
      if (this.side < 2) {
         first = App.distanceSquared(other, App.canvas.players[2].position);
         second = App.distanceSquared(other, App.canvas.players[3].position);
         this.targetIndex = first < second ? 2 : 3;
      } else {
         first = App.distanceSquared(other, App.canvas.players[0].position);
         second = App.distanceSquared(other, App.canvas.players[1].position);
         this.targetIndex = first < second ? 0 : 1;
      }

      if (dist <= first && dist <= second) {
         if (App.distanceSquared(this.position, App.canvas.players[this.targetIndex].position) > GameData.mediumThreat) {
            return false;
         }

         return true;
      }

      return false;
   }

   /**
    * True when player other is past the halfway release of state 4, this agent is within squared
    * distance 112896 of the ball, and this agent is nearer to other's goal than other is.
    */
   private boolean canSwap(int other) {
      if (App.canvas.players[other].state == 4
         && App.canvas.players[other].tick >= 32768
         && App.distanceSquared(this.position, App.canvas.ball.position) < 112896) {
         IntVector3 goal = App.canvas.players[other].getGoal();
         if (App.distanceSquared(this.position, goal) < App.distanceSquared(App.canvas.players[other].position, goal)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Reach test for taking the ball from player other. This agent must be within farRange of the
    * ball and lie within 128678 (strict, five sixteenths of a turn) or 51471 (an eighth turn) of
    * other's facing.
    */
   private boolean canRetreatTo(int other, boolean strict) {
      if (App.distanceSquared(this.position, App.canvas.ball.position) > GameData.farRange) {
         return false;
      } else {
         int rel = wrapAngle(App.canvas.players[other].angleTo(this.position) - App.canvas.players[other].heading.left);
         if (strict) {
            if (rel < -128678 || rel > 128678) {
               return false;
            }
         } else if (rel < -51471 || rel > 51471) {
            return false;
         }

         return true;
      }
   }

   /**
    * Probes a point 49152 ahead. If it is nearer the goal the player runs state 7, which steps
    * forward at its end; otherwise state 23, which steps back.
    */
   private void chooseDirection() {
      scratch.x = this.position.x + FixedMath.mulInt(49152, FixedMath.cosDeg(this.heading.left));
      scratch.y = this.position.y + FixedMath.mulInt(49152, FixedMath.sinDeg(this.heading.left));
      IntVector3 goal = this.getGoal();
      if (App.distanceSquared(this.position, goal) > App.distanceSquared(scratch, goal)) {
         this.setState(7);
      } else {
         this.setState(23);
      }
   }

   /**
    * Computer decisions. A holder near aimPoint in the far half may go for goal, with a random
    * draw that succeeds more often closer in. The holder also reacts to a steal starting against
    * it, to the hold timer and to a high score, and sometimes passes to a better-placed partner. A
    * non-holder whose partner holds the ball goes open, marks, or walks. With a loose ball it
    * captures, jumps or chases. When an opponent holds it, the player tries a jump or a steal, or
    * else moves to a marking point.
    */
   private void decide() {
      if (this.isLeader()) {
         // The XOR requires x >= 0 for sides 0 and 1 and x < 0 for sides 2 and 3.
         if (App.distanceSquared(this.position, this.aimPoint) < GameData.arriveRange
            && ((this.side < 2 ? 1 : 0) ^ (this.position.x < 0 ? 1 : 0)) != 0
            && App.randomInt(GameData.lookupThresholds[GameData.lookupThresholds.length - 1]) > App.distance(this.position, this.getGoal())) {
            this.chooseStrategy();
            return;
         }

         if (this.side < 2) {
            // Sides 0 and 1 answer a steal starting against them with a 1-in-3 pass; sides 2 and 3
            // use 1 in 12 - aggression.
            if (this.isSupported() && App.randomInt(3) == 0) {
               this.attackTarget(this.oppositeSide);
               return;
            }
         } else if (this.isSupported() && App.randomInt(12 - this.aggression) == 0) {
            this.attackTarget(this.oppositeSide);
            return;
         }

         // Sides 2 and 3 always go for goal once their possession time passes 19000.
         if (this.side >= 2 && App.canvas.rightHold > 19000) {
            this.chooseStrategy();
            return;
         }

         // The bar rises with difficulty: 51 at aggression 1 and 65 at aggression 10, using
         // integer division.
         if (this.evaluateGoal() >= 50 + this.aggression * 3 / 2) {
            this.chooseStrategy();
            return;
         }

         // The random pass also needs the partner nearer the goal and less pressed than this
         // player.
         if (App.randomInt((11 - this.aggression) * 2) == 0
            && App.distanceSquared(this.position, this.getGoal()) > App.distanceSquared(App.canvas.players[this.oppositeSide].position, this.getGoal())
            && this.minOtherDistance() > App.canvas.players[this.oppositeSide].minOtherDistance()) {
            this.attackTarget(this.oppositeSide);
            return;
         }
      } else {
         if (App.canvas.players[this.oppositeSide].isLeader()) {
            int minDist = this.minOtherDistance();
            // The player is open, with no opponent within 278784, and within supportRange of the
            // goal, so it waits in state 12 to receive.
            if (minDist >= 278784 && App.distanceSquared(this.position, this.getGoal()) <= GameData.supportRange) {
               this.setState(12);
               this.jitterTarget();
               return;
            }

            if (minDist < GameData.lowThreat && this.isNearest()) {
               this.setState(21);
               return;
            }

            if (App.distanceSquared(this.position, this.aimPoint) < GameData.catchRadius) {
               this.jitterTarget();
            }

            this.aimAt(this.aimPoint);
            return;
         }

         if (App.canvas.ball.mode < 0 || App.canvas.ball.mode > 3) {
            if (this.tryCapture()) {
               this.jitterTarget();
               return;
            }

            // A jump needs a high ball close by. A mode 4 ball also needs its targetIndex on this
            // agent's pair: the XOR is 0 only when both are on the same pair.
            if (App.distanceSquared(this.position, App.canvas.ball.position) <= 112896
               && App.canvas.ball.position.z > 131072
               && (
                  App.canvas.ball.mode != 4
                     || ((App.canvas.ball.targetIndex >= 2 ? 1 : 0) ^ (this.side < 2 ? 1 : 0)) == 0
               )) {
               this.setState(5);
               return;
            }

            this.aimAt(App.canvas.ball.position);
            return;
         }

         int owner = App.canvas.ball.mode;
         // quarterTimer / 256 % (11 - aggression) spaces out jump attempts, which come more often
         // at higher aggression.
         if (App.canvas.quarterTimer / 256 % (11 - this.aggression) == 0 && this.canSwap(owner)) {
            this.setState(5);
            return;
         }

         if (this.canRetreatTo(owner, false)) {
            this.setState(3);
            return;
         }

         int nearOffset = 32768;
         int farOffset = 163840;
         // Default mark: player 2 for sides 0 and 1, and player side - 2 for sides 2 and 3. It is
         // overridden when exactly one opponent is in the half tested below.
         int pick = this.side < 2 ? 2 : this.side - 2;
         if (this.side < 2) {
            int sideA = App.canvas.players[2].position.x < 0 ? 1 : 0;
            int sideB = App.canvas.players[3].position.x < 0 ? 1 : 0;
            if (sideA != 0 && sideB == 0) {
               pick = 2;
            } else if (sideA == 0 && sideB != 0) {
               pick = 3;
            }
         } else {
            int sideA = App.canvas.players[0].position.x > 0 ? 1 : 0;
            int sideB = App.canvas.players[1].position.x > 0 ? 1 : 0;
            if (sideA != 0 && sideB == 0) {
               pick = 0;
            } else if (sideA == 0 && sideB != 0) {
               pick = 1;
            }
         }

         if (this.side < 2) {
            // Marking point on the opponent's row, offset along x by 32768 or 163840 depending on
            // which side of x = 0 the opponent stands. Reaching it starts state 16 on that
            // opponent.
            int sideA = App.canvas.players[pick].position.x < 0 ? 32768 : 163840;
            this.aimPoint.x = App.canvas.players[pick].position.x - sideA;
         } else {
            int sideA = App.canvas.players[pick].position.x > 0 ? 32768 : 163840;
            this.aimPoint.x = App.canvas.players[pick].position.x + sideA;
         }

         this.aimPoint.y = App.canvas.players[pick].position.y;
         if (App.distanceSquared(this.position, this.aimPoint) < GameData.arriveRange) {
            this.targetIndex = pick;
            this.setState(16);
            return;
         }
      }

      // Both leader branches fall through here unless they chose an action: a new random target
      // once the current one is reached, then a walk.
      if (App.distanceSquared(this.position, this.aimPoint) < GameData.arriveRange) {
         this.jitterTarget();
      }

      this.aimAt(this.aimPoint);
   }

   /**
    * Per-frame logic. A running one-shot state is driven first and returns early until it ends. On
    * its last frame tick is clamped to 65536 so executeState runs its end actions, state 1 is set,
    * and the frame continues. Next comes a pass aimed at this agent, then input or AI by canvas
    * state.
    */
   private void onTick() {
      if (this.canRetreat) {
         this.prevTick = this.tick;
         this.tick = this.activeLanes.getPosition();
         if (this.tick < 65536) {
            this.executeState();
            return;
         }

         // The selected player finishing a state 7 or 23 move clears the canvas winner.
         if (App.canvas.selectedPlayer == this.side && (this.state == 7 || this.state == 23)) {
            App.canvas.clearWinner();
         }

         this.tick = 65536;
         this.executeState();
         this.setState(1);
      }

      // Mode 5 aimed at this agent: catch when within catchRadius, otherwise turn toward the ball.
      // State 0 before 1 restarts the held-ball animation after a catch.
      if (App.canvas.ball.mode == 5 && this.side == App.canvas.ball.targetIndex) {
         if (App.distanceSquared(this.position, App.canvas.ball.position) <= GameData.catchRadius) {
            App.canvas.ball.setMode(0 + this.side);
            this.setState(0);
         } else {
            this.steerTowards(this.angleTo(App.canvas.ball.position));
         }

         this.setState(1);
      } else {
         // Side 0 grabs a mode -1 ball before anything else; a successful grab ends the frame.
         if (this.side != 0 || App.canvas.ball.mode != -1 || !this.tryCapture()) {
            switch (App.canvas.state) {
               case 0:
                  if (this.side < 2) {
                     if (this.isLeader()) {
                        // Ball holder on sides 0 and 1. Each key is cleared once used, so one
                        // press acts once.
                        if (SceneCanvas.menuKey || SceneCanvas.exitFlag) {
                           SceneCanvas.resetInputFlags();
                           this.chooseStrategy();
                           return;
                        }

                        if (SceneCanvas.nextKey) {
                           SceneCanvas.resetInputFlags();
                           this.attackTarget(this.oppositeSide);
                           return;
                        }

                        if (SceneCanvas.quitKey) {
                           SceneCanvas.resetInputFlags();
                           this.setState(7);
                           return;
                        }

                        if (SceneCanvas.pauseKey) {
                           SceneCanvas.resetInputFlags();
                           this.setState(23);
                           return;
                        }

                        // Same goal test as chooseStrategy, but each branch first asks
                        // trySelectPlayer, and nothing happens if it refuses.
                        if (SceneCanvas.restartKey) {
                           int rel = wrapAngle(this.angleTo(this.getGoal()) - this.heading.left);
                           int dist = App.distanceSquared(this.position, this.getGoal());
                           if (rel >= -51471
                              && rel <= 51471
                              && dist > GameData.lowerBand
                              && dist <= GameData.upperBand
                              && this.isClear()) {
                              if (App.canvas.trySelectPlayer(this)) {
                                 this.setState(20);
                              }
                           } else if (this.minOtherDistance() >= 278784) {
                              if (App.canvas.trySelectPlayer(this)) {
                                 this.chooseStrategy();
                              }
                           } else if (App.canvas.trySelectPlayer(this)) {
                              if (this.side == 0) {
                                 this.chooseDirection();
                              } else {
                                 this.attackTarget(this.oppositeSide);
                              }
                           }

                           return;
                        }
                     } else if (this.side == 0 && !App.canvas.players[this.oppositeSide].isLeader()) {
                        if (SceneCanvas.menuKey || SceneCanvas.exitFlag) {
                           SceneCanvas.resetInputFlags();
                           this.setState(5);
                           return;
                        }

                        if (SceneCanvas.nextKey) {
                           this.setState(2);
                           IntVector3 ballPos = App.canvas.ball.position;
                           scratch.x = ballPos.x - 32768;
                           scratch.y = ballPos.y;
                           scratch.z = ballPos.z;
                           this.aimAt(scratch);
                           this.setTarget(scratch.x, scratch.y);
                           int owner = App.canvas.ball.mode;
                           if (owner > 0 && owner <= 3 && this.canRetreatTo(owner, false)) {
                              SceneCanvas.resetInputFlags();
                              this.setState(3);
                           }

                           return;
                        }
                     }
                  }

                  // Side 0 walks by direction keys, and stands in state 1 when none is held.
                  // inputY == 1 maps to 102943, which angleTo gives for a target straight along
                  // +x.
                  if (this.side == 0) {
                     if (App.canvas.ball.mode >= 0 && App.canvas.ball.mode <= 3 || !this.tryCapture()) {
                        if (SceneCanvas.inputX == 1) {
                           this.rallyTo(205887);
                        } else if (SceneCanvas.inputX == -1) {
                           this.rallyTo(0);
                        } else if (SceneCanvas.inputY == 1) {
                           this.rallyTo(102943);
                        } else if (SceneCanvas.inputY == -1) {
                           this.rallyTo(308830);
                        } else {
                           this.setState(1);
                        }
                     }
                  } else {
                     this.decide();
                  }
                  break;
               case 2:
               case 3:
               case 5:
                  // mine is side 1 in canvas state 2 and side 3 otherwise. That player picks up
                  // the ball, and once at aimPoint, if it holds the ball, faces player 0 or 2.
                  boolean mine = (App.canvas.state == 2 ? 1 : 3) == this.side;
                  if (mine) {
                     this.tryCapture();
                  }

                  if (App.distanceSquared(this.position, this.aimPoint) < GameData.arriveRange) {
                     if (mine) {
                        if (this.isLeader()) {
                           this.steerTowards(this.angleTo(App.canvas.players[App.canvas.state == 2 ? 0 : 2].position));
                        }
                     } else {
                        this.steerTowards(this.angleTo(App.canvas.ball.position));
                     }

                     this.setState(1);
                  } else {
                     this.aimAt(this.aimPoint);
                  }
                  break;
               // Side 0 walks by keys, side 1 passes on nextKey or faces player 0, and the others
               // face leftOffset.
               case 4:
                  if (this.side == 0) {
                     if (SceneCanvas.inputX == 1) {
                        this.rallyTo(205887);
                     } else if (SceneCanvas.inputX == -1) {
                        this.rallyTo(0);
                     } else if (SceneCanvas.inputY == 1) {
                        this.rallyTo(102943);
                     } else if (SceneCanvas.inputY == -1) {
                        this.rallyTo(308830);
                     } else {
                        this.setState(1);
                     }
                  } else if (this.side == 1) {
                     if (SceneCanvas.nextKey) {
                        SceneCanvas.resetInputFlags();
                        this.attackTarget(this.oppositeSide);
                     } else {
                        this.steerTowards(this.angleTo(App.canvas.players[0].position));
                        this.setState(1);
                     }
                  } else {
                     this.steerTowards(this.angleTo(GameData.leftOffset));
                     this.setState(1);
                  }
            }
         }
      }
   }

   /**
    * Per-frame entry: onTick, then the node receives the final position and heading.
    */
   protected final void step() {
      this.onTick();
      this.output.setTranslation2(this.position);
      this.output.setOrientation2(this.heading);
   }
}
