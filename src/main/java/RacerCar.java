/**
 * Runs one computer-driven car as a small state machine that updateState advances once per call:
 * state 0 resets fields for the current mode, 1 runs the car, 2 leaves it passive, and 3 plays a
 * short exit. While running, the car's distance ahead of the player goes down or up with the
 * player's speed. That distance sets the screen row posY, and lanePercent sets the screen column
 * posX, using the lane tables on the shared RaceCanvas. In mode 5 the car also steers and swerves
 * inside a zone and adds penalties on collisions. updateLanePercent turns a screen x back into
 * lanePercent.
 */
public class RacerCar {
  public short state, mode;
  private short animTicks, frameCounter, subState;

  public int posX, posY, baseSpeed, lanePercent, distance, distanceLevel,
      penalty, laneIndex, timer, animSpeed, swerveStep,
      counter, crashFrame, maxDistance, targetOffset, steerVel,
      phase, duration;
  private int closingSpeed;

  public short lapCount, maxBoost, boostLevel;
  public boolean crashed, running, ready, outOfRoad;

  private boolean raceWon;
  private short bonusStage, retries, finishState;
  /**
   * This field is static, so every instance uses the canvas passed to the most recent constructor,
   * and a car must be built before updateState runs.
   */
  private static RaceCanvas gameRef;
  /**
   * These are ascending distance thresholds. distanceLevel counts how many of them are met, giving
   * 0 to 4.
   */
  private static int[] distanceSteps = {
      105, 150, 260, 400};

  /**
   * A new car starts passive with maxDistance 500. Setting state to 0 makes the next updateState
   * reset it and start it running.
   */
  public RacerCar(RaceCanvas game) {
    running = false;
    gameRef = game;
    state = 2;
    maxDistance = 500;
  }

  /**
   * Converts a screen x into a lane percentage, which is the reverse of the posX formula in
   * updateState. For example, laneLeft 20, laneWidth 100, zero centre offset and screenX 70 give
   * (70-20)*100/100 = 50. The row index is clamped into the lane tables before use.
   */
  public void updateLanePercent(int screenX) {

    int index = posY - gameRef.laneEdges[0] -
        (19 - gameRef.sideMargin) + gameRef.roadBottom - gameRef.scrollOffset;
    if (index < 0) {
      index = 0;
    }
    if (index >= gameRef.laneEdges.length) {
      index = gameRef.laneEdges.length - 1;
    }

    lanePercent = ( (screenX - gameRef.laneLeft[index] - (gameRef.screenWidth / 2 -
        gameRef.car.trackX)) * 100) /
        gameRef.laneWidth[index];
  }

  public void updateState() {
    switch (state) {
      case 2:
        //passive
        running = false;
        break;

      case 0:
        //reset
        switch (mode) {
          case 5:
            System.gc();
            distanceLevel = 4;
            laneIndex = 0;
            crashFrame = 0;
            steerVel = 0;
            duration = 17;
            animSpeed = 7;
            lapCount = 0;
            timer = 25;
            swerveStep = 0;
            closingSpeed = 25;
            ready = false;
            penalty = 0;
            maxBoost = 58;
            boostLevel = 0;
            raceWon = false;
            bonusStage = 0;
            running = true;
            retries = 0;
            finishState = 0;
            counter = 0;
            outOfRoad = false;
            break;

          case 0:
            distanceLevel = 4;
            timer = 0;
            duration = 120;
            animSpeed = 10;
            break;

          case 1:
          case 3:
          case 4:
            distanceLevel = 4;
            timer = 0;
            duration = 14;
            animSpeed = 6;
            break;

          case 6:
            duration = 22;
            animSpeed = 1;
            penalty = 0;
            break;
        }

        // Each mode then starts at maxDistance, with lanePercent taken from targetOffset.
        penalty = 0;
        distance = maxDistance;
        phase = 0;
        lanePercent = targetOffset;

        // In mode 3 the offsets map to lanes as -10 → 10, 0 → 60 and 10 → 100. Any other offset
        // keeps targetOffset.
        if (mode == 3) {
          switch (targetOffset) {
            case -10:
              lanePercent += 20;
              break;
            case 0:
              lanePercent = 60;
              break;
            case 10:
              lanePercent = 10 * targetOffset;
              break;
          }
        }

        subState = 0;
        animTicks = 14;
        frameCounter = 1;
        crashed = false;
        // The reset takes one call, and the next call runs the car.
        state = 1;
        break;

      case 1:
        //running
        laneIndex = gameRef.laneAt(posY);

        // In modes 1 to 4 the gap shrinks by half the player's speed each tick. When it reaches 0
        // the car turns passive and the rest of the tick is skipped.
        if (mode > 0 && mode < 5) {
          distance -= (gameRef.car.speed / 2);
          if (distance <= 0) {
            state = 2;
            running = false;
            return;
          }
        } else if ( (mode == 5)) {
          frameCounter++;
          // Distance changes by speed minus 30 each frame. At speed 50 it drops by 20, and below 30
          // it rises.
          closingSpeed = (gameRef.car.speed - 30);
          //detect zone
          if (distance > (gameRef.zoneStart - 30) &&
              distance <= gameRef.zoneStart) {
            // A lane position from -4 to 110 keeps the car on the road inside the zone. Anything
            // outside that range goes to the crash branch below.
            if (lanePercent >= -4 && lanePercent <= 110) {
              if ( (gameRef.modeId == 5 ||
                    gameRef.modeId == 6) &&
                  gameRef.car.bounceVelocity >= 0 && !gameRef.collision) {
                swerveStep = 1;
                gameRef.car.steerTarget = (short) (steerVel / 2);
                steerVel = gameRef.car.lateralSpeed;

              }

              // The gap changes only when the player is slower than 30 or colliding. Otherwise, if
              // the car is not swerving and the player is on the road, the car drifts toward the
              // screen centre by 1 per tick.
              if (closingSpeed < 0 || gameRef.collision) {
                distance -= closingSpeed;
              }
              else if (swerveStep == 0 && !gameRef.car.offRoad) {
                if ( (gameRef.screenWidth / 2) < posX) {
                  steerVel--;
                } else if ( (gameRef.screenWidth / 2) > posX) {
                  steerVel++;
                }
              }

              // Swerve step 1 eases steerVel toward 0 by 2 per tick. Steps 2 to 6 then push it 4
              // away from the centre, or to 0 near the lane edges, and reaching 7 resets the
              // swerve to 0.
              if (swerveStep > 0) {
                if (swerveStep == 1) {
                  if (steerVel > 0) {
                    steerVel -= 2;
                    if (steerVel < 0) {
                      steerVel = 0;
                    }
                  } else if (steerVel < 0) {
                    steerVel += 2;
                    if (steerVel > 0) {
                      steerVel = 0;
                    }
                  } else {
                    swerveStep = 2;
                  }
                } else {
                  if ( (gameRef.screenWidth / 2) < posX) {
                    steerVel = 4;
                  } else if ( (gameRef.screenWidth / 2) > posX) {
                    steerVel = -4;
                  }

                  if (lanePercent < 15 || lanePercent > 85) {
                    steerVel = 0;
                  }

                  swerveStep++;
                  if (swerveStep == 7) {
                    swerveStep = 0;
                  }
                }
              }

              if (steerVel < -10) {
                steerVel = -10;
              }
              if (steerVel > 10) {
                steerVel = 10;
              }

              // Lane movement is frozen while the game is paused or a dialog is open.
              if (! (gameRef.paused) && !gameRef.dialogOpen) {
                lanePercent += steerVel;
              }
            } else if (!crashed && !gameRef.paused) {
              if (posX > 80) {
                posX -= 10;
              } else {
                posX += 10;
              }
              crashed = true;
              gameRef.addPenalty(1);
              crashFrame = 0;
              gameRef.missCount++;
              if (gameRef.stageMode == 2) {
                gameRef.advanceStage();
              }

              return;
            }
          } else {
            distance -= closingSpeed;
          }
        } else if (mode == 0 || mode == 6) {
          distance -= (gameRef.car.speed / 2);
          if (distance <= 0 && gameRef.bonusTimer == 0) {
            state = 2;
            running = false;
            return;
          }
        }

        // Every drain above is clamped here, so distance stays within 0 to maxDistance.
        if (distance > maxDistance) {
          distance = maxDistance;
        }

        if (distance < 0) {
          distance = 0;
        }

        // On a collision near the zone, a close hit (gap of at least -7 and lateral gap under 25)
        // slows the player by 30, lowers the penalty by 3 and resyncs lanePercent from posX. Any
        // other hit adds 5.
        if (distance <= (gameRef.zoneStart + 10) && gameRef.collision &&
            mode == 5 && gameRef.bonusTimer <= 0 && !crashed) {
          int gap = (posY - gameRef.car.screenY);
          int lateralGap = Math.abs(posX - gameRef.car.trackX);

          if (gap >= -7 && lateralGap < 25) {
            gameRef.car.speed -= 30;
            penalty -= 3;
            updateLanePercent(posX);
          } else {
            penalty += 5;
          }
        }

        if (distance <= 20 && mode == 5) {
          if (gameRef.car.bounceVelocity < 0 && !crashed) {
            penalty += 7;
          }
        }

        int bottom = gameRef.roadBottom;
        int roadY = bottom - (gameRef.laneEdges[0] + 10 - gameRef.sideMargin);
        // Distance ahead sets posY. For example, roadY 120 and distance 500 add 12000/600 = 20
        // below the road top, while distance 0 puts the car near the bottom.
        posY = bottom - roadY - (19 - gameRef.sideMargin) / 2 +
            (roadY * 100) / (100 + distance);

        // Only the mode 5 reset clears outOfRoad, so once set it stays set in other modes.
        if (posY >= gameRef.roadBottom || posX <= 0 ||
            posX >= gameRef.screenWidth) {
          outOfRoad = true;
        }

        if (posY > gameRef.roadBottom) {
          posY = gameRef.roadBottom;
        }

        int row = posY - gameRef.laneEdges[0] -
            (19 - gameRef.sideMargin);
        if (row < 0) {
          row = 0;
        }
        if (row >= gameRef.laneEdges.length) {
          row = gameRef.laneEdges.length - 1;
        }
        // When minDepth is 600 or less, row 0 is replaced by row 2.
        if (row == 0 && gameRef.minDepth <= 600) {
          row = 2;
        }
        // For example, laneLeft 20, laneWidth 100, lanePercent 50 and zero centre offset place the
        // car at x = 20+50+0 = 70.
        posX = gameRef.laneLeft[row] + (gameRef.laneWidth[row] *
            lanePercent) /
            100 + (gameRef.screenWidth / 2 - gameRef.car.trackX);

        if (crashed) {
          // While crashed, the car slides down faster as crashFrame grows. crashFrame advances only
          // on even frameCounter values, and frameCounter counts only in mode 5.
          posY += crashFrame * (gameRef.car.speed / 5);
          if ( (crashFrame < gameRef.animFrames.length - 1) &&
              ( (frameCounter % 2) == 0)) {
            crashFrame++;
          } else if (crashFrame >= gameRef.animFrames.length - 1) {
            // finishState lets the crash end switch the car to passive only once per reset.
            if (finishState == 0) {
              finishState = 1;
              running = false;
              crashed = false;
              state = 2;
            }
            outOfRoad = true;
          }
        }

        int scaledDistance = distance;
        // After 1200 frames, difficulty 0 scales distance down 30% and difficulty 2 scales it up
        // 20%. For example, distance 400 becomes 280 on difficulty 0, dropping its level from 4 to
        // 3.
        if (gameRef.difficulty == 0 &&
            gameRef.frameTotal > 1200) {
          scaledDistance -= (distance * 30) / 100;
        }
        else if (gameRef.difficulty == 2 &&
                 gameRef.frameTotal > 1200) {
          scaledDistance += (distance * 20) / 100;
        }
        // The count stops at the first threshold that is not met. For example, a scaled distance
        // of 200 meets 105 and 150, so the level is 2.
        distanceLevel = 0;
        for (int i = 0; i < distanceSteps.length; i++) {
          if (scaledDistance >= distanceSteps[i]) {
            distanceLevel++;
          } else {
            break;
          }
        }

        // The car counts as running only while it is closer than maxDistance. At exactly
        // maxDistance it reads as not running.
        if (distance < maxDistance) {
          running = true;
        } else {
          running = false;
        }

        break;

      case 3:
        // The exit ends at once in mode 1. In mode 4 the car moves 6 left and 8 up each tick until
        // posX is above 90 or posY is below 5, and other modes stay in state 3.
        if (mode == 1) {
          state = 2;
        } else if (mode == 4) {
          posX -= 6;
          posY -= 8;

          if (posX > 90 || posY < 5) {
            state = 2;
          }
        }
        break;
    }
  }
}
