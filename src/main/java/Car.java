/**
 * Advances the player car by one game tick per update() call, using a three-state machine in
 * state. State 0 resets every field and moves to state 1. State 1 drives the car: it reads pedal
 * and steering input, checks the car against the road row, applies curve drift and speed caps,
 * runs the terrain bounce, swaps lanes on special surfaces, handles rival contact and picks the
 * facing frame. State 2 holds the car still for a short countdown, then either ends the race or
 * returns it to state 1. Position, speed and animation fields are public for the canvas to read,
 * and RaceCanvas.playerLane, cameraShake and turboActive are shared statics.
 */
public class Car {
    private RaceCanvas game;
    public short state;
    public short maxSpeed;
    private short boundsMax;
    private short boundsMin;
    public short roadY;
    public short trackX;
    public short screenY;
    public short lateralSpeed;
    public short heading;
    public short speed;
    public short facing;
    public short bounceOffset;
    public short steerTarget;
    public boolean accelerating;
    public short finishTimer;
    public short shadowY;
    public short recoil;
    private int tickCount;
    public short frameDelay;
    public short animSpeed;
    public short penalty;
    public boolean finished;
    public boolean offRoad;
    private short resetCount;
    private short offRoadTicks;
    public boolean braking;
    public boolean hit;
    public boolean spinOut;
    private boolean bouncing;
    public short bounceVelocity;
    public short bounceState;
    private short slope;
    private short lane;

    /**
     * Starts in state 0, so the first update() call initialises every field before any driving
     * happens.
     */
    public Car(RaceCanvas rc) {
        game = rc;
        state = 0;
    }

    /**
     * Meant to be called once per game tick. Each call bumps tickCount, which state 2 uses to
     * advance its timer on even ticks only, and then runs exactly one state branch.
     */
    public void update() {
        short prevSpeed;
        ++tickCount;
        switch (state) {
            case 0:
                lateralSpeed = 0;
                heading = 0;
                speed = 0;
                steerTarget = 0;
                bounceOffset = 0;
                finishTimer = 0;
                // screenY, roadY and shadowY start 12 pixels above the bottom edge. State 1
                // accepts throttle and steering only while screenY stays at or below screenHeight
                // - 15, which means within 3 pixels of this ground row.
                screenY = (short)(RaceCanvas.screenHeight - 12);
                trackX = (short)(RaceCanvas.screenWidth / 2);
                roadY = (short)(RaceCanvas.screenHeight - 12);
                shadowY = (short)(RaceCanvas.screenHeight - 12);
                recoil = 0;
                // Base speed cap is 39 for carType 0 and 47 for other types. Curves, turbo and
                // going off-road all adjust it later in state 1.
                maxSpeed = (short)(game.carType == 0 ? 39 : 47);
                braking = false;
                hit = false;
                offRoad = false;
                resetCount = 0;
                finished = false;
                facing = 2;
                offRoadTicks = 0;
                bouncing = false;
                bounceVelocity = 0;
                bounceState = 0;
                frameDelay = 15;
                animSpeed = 3;
                penalty = 0;
                steerTarget = 0;
                state = 1;
                spinOut = false;
                accelerating = false;
                return;
            case 1:
                // Saved so the end of the tick can report whether speed rose.
                prevSpeed = speed;
                accelerating = false;
                // Integer division truncates toward zero. A curveAngle of 700 gives 7, -90 gives
                // -1, and anything from -89 to 89 gives 0, meaning no drift.
                slope = (short)(game.curveAngle / 90);
                lane = RaceCanvas.playerLane;
                braking = false;
                spinOut = false;
                // The turbo cap of 69 or 83 survives the later cap logic, because the branch that
                // lowers the cap back to 39 or 47 is skipped while turbo is active.
                if (RaceCanvas.turboActive) {
                    if (game.carType == 0) {
                        maxSpeed = 69;
                    } else {
                        maxSpeed = 83;
                    }
                }
                boundsMax = 250;
                boundsMin = -250;
                // Throttle and steering are ignored while the car is in the air. roadY is fixed at
                // screenHeight - 12, so with the +1 steering pixel this needs a bounceOffset of
                // about -3 or higher.
                if (screenY >= RaceCanvas.screenHeight - 15 && game.controlsEnabled) {
                    // Pedal 0 accelerates by 1 per tick up to maxSpeed. Pedal 1 brakes by 1 with
                    // softBrake and by 4 without it, so speed can drop below zero for one step
                    // before the clamp below fixes it.
                    if (game.pedal == 0 && speed < maxSpeed) {
                        ++speed;
                    } else if (game.pedal == 1 && speed > 0) {
                        speed = (short)(speed - (RaceCanvas.settings.softBrake ? 1 : 4));
                    }
                    // Steering changes lateralSpeed by 3 per tick, and only above speed 10. The
                    // range check happens before the change, so from 0 it goes -3, -6, -9, -12 and
                    // then stops.
                    if (game.leftPressed == 1 && lateralSpeed > -12 && speed > 10) {
                        lateralSpeed = (short)(lateralSpeed - 3);
                    } else if (game.rightPressed == 1 && lateralSpeed < 12 && speed > 10) {
                        lateralSpeed = (short)(lateralSpeed + 3);
                    }
                }
                if (game.leftPressed == 0 && game.rightPressed == 0) {
                    // With no steering pressed, integer halving decays the slide toward zero. For
                    // example 12 becomes 6, then 3, 1 and 0, and -3 becomes -1 and then 0.
                    lateralSpeed = (short)(lateralSpeed / 2);
                }
                if (speed < 0) {
                    speed = 0;
                }
                // Row CAR_ROW of the road tables is the row the car is tested against. The car is on
                // the road when trackX lies from roadLeft to roadLeft + roadWidth inclusive.
                if (trackX >= game.roadLeft[RaceCanvas.CAR_ROW] && trackX <= game.roadLeft[RaceCanvas.CAR_ROW] + game.roadWidth[RaceCanvas.CAR_ROW]) {
                    // back on the road: clear the off-road state
                    if (offRoad) {
                        // Returning clears the warning and the off-road count and restores the base
                        // cap of 39 or 47.
                        resetCount = 0;
                        game.warningTimer = 0;
                        if (game.carType == 0) {
                            maxSpeed = 39;
                        } else {
                            maxSpeed = 47;
                        }
                        offRoadTicks = 0;
                        game.offRoadWarning = false;
                        offRoad = false;
                    }
                } else if (game.walledTrack) {
                    // walls keep the car inside the road
                    if (trackX < game.roadLeft[RaceCanvas.CAR_ROW]) {
                        // The car is placed 4 pixels inside the edge it crossed, its lateralSpeed
                        // is turned inward, and the held direction key is cleared, so it cannot
                        // keep pushing into the wall on the next tick.
                        trackX = (short)(game.roadLeft[RaceCanvas.CAR_ROW] + 4);
                        game.leftPressed = 0;
                        lateralSpeed = 4;
                    } else {
                        trackX = (short)(game.roadLeft[RaceCanvas.CAR_ROW] + game.roadWidth[RaceCanvas.CAR_ROW] - 4);
                        game.rightPressed = 0;
                        lateralSpeed = -4;
                    }
                } else {
                    // On an open track, leaving the road once past half the finish row's length
                    // counts as finishing. Points become a percentage of maxPoints, for example 30
                    // of 120 gives 25. A maxPoints of 0 gives 0 rather than dividing by zero.
                    if (game.finishLineActive && RaceCanvas.trackPosition >= game.rowLength[RaceCanvas.CAR_ROW] / 2) {
                        state = 2;
                        finished = true;
                        if (game.maxPoints != 0) {
                            game.points = (short)(100 * game.points / game.maxPoints);
                        } else {
                            game.points = 0;
                        }
                        return;
                    }
                    ++offRoadTicks;
                    // offRoadTicks counts up until the car is back on the road, and the
                    // stop-and-respawn fires only when it hits exactly 40.
                    if (offRoadTicks == 40) {
                        trackX = 48;
                        lateralSpeed = 0;
                        speed = 0;
                        facing = 0;
                        bounceOffset = 0;
                        heading = 0;
                        spinOut = true;
                    } else if (!offRoad) {
                        game.offRoadWarning = true;
                        offRoad = true;
                    }
                    // Each off-road tick lowers the cap by 2 until it is no longer above 15. From
                    // 39 that takes 12 ticks (39, 37, …, 15), and from 47 it takes 16.
                    if (maxSpeed > 15) {
                        maxSpeed = (short)(maxSpeed - 2);
                    }
                }
                // heading sums the sideways motion. Above speed 10 it is also turned against the
                // curve by slope >> 1, an arithmetic shift, so slope 7 subtracts 3 and slope -1
                // subtracts -1.
                heading = (short)(heading + lateralSpeed);
                if (speed > 10) {
                    heading = (short)(heading - (slope >> 1));
                }
                // On the road and on the side of the centre line toward which the curve slopes,
                // the cap rises to at least 49 or 57. Elsewhere, without turbo, it is cut back to
                // at most 39 or 47.
                if ((slope > 0 && trackX > game.roadLeft[RaceCanvas.CAR_ROW] + game.roadWidth[RaceCanvas.CAR_ROW] / 2 || slope < 0 && trackX < game.roadLeft[RaceCanvas.CAR_ROW] + game.roadWidth[RaceCanvas.CAR_ROW] / 2) && !offRoad) {
                    if (game.carType == 0) {
                        if (maxSpeed < 49) {
                            maxSpeed = 49;
                        }
                    } else if (maxSpeed < 57) {
                        maxSpeed = 57;
                    }
                } else if (!RaceCanvas.turboActive) {
                    if (game.carType == 0) {
                        if (maxSpeed > 39) {
                            maxSpeed = 39;
                        }
                    } else if (maxSpeed > 47) {
                        maxSpeed = 47;
                    }
                }
                // The clamp runs after every cap change, so a lowered cap cuts speed on the same
                // tick.
                if (speed > maxSpeed) {
                    speed = maxSpeed;
                }
                // Terrain types 8 to 12 launch a hop, but only while trackX is strictly inside the
                // road edges. Velocity is set once, when bouncing first becomes true, and then
                // eases toward zero by 1 per tick. For carType 0 without turbo, bounceOffset goes
                // -5, -9, -12, -14, -15 and then holds.
                if (game.terrainType >= 8 && game.terrainType <= 12) {
                    if (trackX > game.roadLeft[RaceCanvas.CAR_ROW] && trackX < game.roadWidth[RaceCanvas.CAR_ROW] + game.roadLeft[RaceCanvas.CAR_ROW]) {
                        if (!bouncing) {
                            if (game.carType == 0) {
                                bounceVelocity = -6;
                                if (RaceCanvas.turboActive) {
                                    bounceVelocity = -10;
                                }
                            } else {
                                bounceVelocity = -8;
                                if (RaceCanvas.turboActive) {
                                    bounceVelocity = -12;
                                }
                            }
                            bouncing = true;
                        }
                        if (game.terrainType == 10) {
                            if (bounceVelocity < 0) {
                                bounceVelocity = (short)(bounceVelocity + 1);
                            }
                            if (lane == 1) {
                                // Camera shake follows the car's vertical motion only when the
                                // player is in lane 1.
                                RaceCanvas.cameraShake += bounceVelocity;
                            }
                            bounceOffset = (short)(bounceOffset + bounceVelocity);
                            shadowY = (short)(shadowY + bounceVelocity);
                        } else {
                            if (bounceVelocity < 0) {
                                bounceVelocity = (short)(bounceVelocity + 1);
                            }
                            if (lane == 1) {
                                RaceCanvas.cameraShake += bounceVelocity;
                            }
                            bounceOffset = (short)(bounceOffset + bounceVelocity);
                        }
                    }
                } else {
                    // After leaving bounce terrain, the car falls with velocity rising by 2 per
                    // tick. The >= -2 test reads the offset before this tick's velocity is added,
                    // so it can overshoot for a tick. State 2 then adds a small -6 rebound that
                    // decays by 3 per tick, after which the offset is reset to 0.
                    if (bouncing) {
                        bouncing = false;
                        bounceState = 1;
                        bounceVelocity = 0;
                    }
                    if (bounceState == 1) {
                        bounceVelocity = (short)(bounceVelocity + 2);
                        if (bounceOffset >= -2) {
                            bounceState = 2;
                            bounceVelocity = -6;
                        }
                        if (lane == 1) {
                            RaceCanvas.cameraShake += bounceVelocity;
                        }
                        bounceOffset = (short)(bounceOffset + bounceVelocity);
                    } else if (bounceState == 2) {
                        if (bounceVelocity < 0) {
                            bounceVelocity = (short)(bounceVelocity + 3);
                        } else {
                            bounceOffset = 0;
                        }
                        bounceOffset = (short)(bounceOffset + bounceVelocity);
                        if (lane == 1) {
                            RaceCanvas.cameraShake += bounceVelocity;
                        }
                    }
                    // recoil eases back to zero, by 4 per tick when it is negative and by 1 per
                    // tick when it is positive. This only happens on ticks off bounce terrain.
                    if (recoil < 0) {
                        recoil = (short)(recoil + 4);
                    } else if (recoil > 0) {
                        recoil = (short)(recoil - 1);
                    }
                }
                // The shadow sits 6 pixels below the road row, shifted by recoil. The car sprite
                // adds the bounce height and sinks one extra pixel while sliding faster than 3.
                shadowY = (short)(roadY + 6 + recoil);
                if (Math.abs(lateralSpeed) > 3) {
                    screenY = (short)(roadY + bounceOffset + 1);
                } else {
                    screenY = (short)(roadY + bounceOffset);
                }
                // Surfaces whose type ends in 5 or 6, and type 7, swap lane 1 and lane 2 when
                // laneCooldown is 0 and then set it to 5. Any other lane value is left unchanged.
                // Type 7 also takes 10 off speed each tick while speed is above 10.
                if (game.surfaceType % 10 == 5) {
                    if (game.laneCooldown == 0) {
                        if (lane == 1) {
                            lane = 2;
                        } else if (lane == 2) {
                            lane = 1;
                        }
                        game.laneCooldown = 5;
                    }
                } else if (game.surfaceType % 10 == 6) {
                    if (game.laneCooldown == 0) {
                        if (lane == 1) {
                            lane = 2;
                        } else if (lane == 2) {
                            lane = 1;
                        }
                        game.laneCooldown = 5;
                    }
                } else if (game.surfaceType == 7 && speed > 10) {
                    speed = (short)(speed - 10);
                    if (game.laneCooldown == 0) {
                        if (lane == 1) {
                            lane = 2;
                        } else if (lane == 2) {
                            lane = 1;
                        }
                        game.laneCooldown = 5;
                    }
                }
                // A non-zero steerTarget overrides the player's sideways input. Below, it moves 2
                // toward zero each tick, and lateralSpeed is cleared when it passes zero. For
                // example 5 gives a lateralSpeed of 5, then 3, then 1, and then both become 0.
                if (steerTarget != 0) {
                    lateralSpeed = steerTarget;
                }
                // Writes the possibly swapped lane back so the canvas sees it.
                RaceCanvas.playerLane = lane;
                int blocked = 0;
                if (game.walledTrack) {
                    // collision with the rival car
                    if (Math.abs(screenY - game.rival.y) < 5 &&
                        trackX - game.rival.x < 30 && trackX < 48 && game.leftPressed == 1) {
                        int pushX = game.roadLeft[0];
                        if (game.curveAngle < 100) {
                            pushX = 48 - trackX + game.roadLeft[0] - (game.roadWidth[0] >> 2);
                        }
                        if (pushX > game.rival.x && game.rival.x < pushX / 2 - 1) {
                            game.rival.x = pushX / 2;
                            trackX = (short)(pushX / 2 + 20);
                        }
                        facing = 0;
                        lateralSpeed = 0;
                        // blocked makes the tick return right after the position update. On that
                        // tick the facing stays as set here and accelerating stays false.
                        blocked = 1;
                    }
                    if (Math.abs(screenY - game.rival.y) < 5 &&
                        game.rival.x - trackX < 30 && game.rightPressed == 1 && trackX < game.rival.x) {
                        facing = 2;
                        lateralSpeed = 0;
                        blocked = 1;
                    }
                }
                trackX = (short)(trackX + lateralSpeed / 2);
                // Curve drift scales with speed and truncates toward zero. Slope 7 at speed 39
                // moves the car 273 / 75 = 3 pixels left, while slope -1 at speed 47 gives -47 /
                // 75 = 0.
                trackX = (short)(trackX - slope * speed / 75);
                if (steerTarget > 0) {
                    steerTarget = (short)(steerTarget - 2);
                    if (steerTarget < 0) {
                        steerTarget = 0;
                        lateralSpeed = 0;
                    }
                } else if (steerTarget < 0) {
                    steerTarget = (short)(steerTarget + 2);
                    if (steerTarget > 0) {
                        steerTarget = 0;
                        lateralSpeed = 0;
                    }
                }
                if (blocked != 0) {
                    return;
                }
                // Picks the sprite frame from the slide. Above 6 gives 4 and from 4 to 6 gives 3.
                // From -4 to -6 gives 1 and below -6 gives 0. From -3 to 3 gives 2, the straight
                // frame.
                if (lateralSpeed > 6) {
                    facing = 4;
                    frameDelay = 12;
                } else if (lateralSpeed > 3 && lateralSpeed <= 6) {
                    facing = 3;
                    frameDelay = 12;
                } else if (lateralSpeed < -6) {
                    facing = 0;
                    frameDelay = 12;
                } else if (lateralSpeed < -3 && lateralSpeed >= -6) {
                    facing = 1;
                    frameDelay = 12;
                } else {
                    facing = 2;
                    frameDelay = 12;
                }
                // True only when speed ended higher than at the start of the tick, so a clamp or a
                // surface slowdown reports false.
                accelerating = speed > prevSpeed;
                return;
            case 2:
                accelerating = false;
                speed = 0;
                // Speed is forced to 0, and finishTimer steps only on even tickCount values, so
                // reaching 4 takes about 8 ticks.
                if (finishTimer < 4 && tickCount % 2 == 0) {
                    ++finishTimer;
                    return;
                }
                if (finishTimer < 4) {
                    return;
                }
                if (finished) {
                    game.endRace();
                    return;
                }
                // When not finished and not in lane 1, the car gets its base cap back and returns
                // to driving in place. This is a partial reset: trackX, screenY and the bounce
                // fields are kept.
                if (lane != 1) {
                    if (game.carType == 0) {
                        maxSpeed = 39;
                    } else {
                        maxSpeed = 47;
                    }
                    lateralSpeed = 0;
                    speed = 0;
                    facing = 0;
                    bounceOffset = 0;
                    heading = 0;
                    finishTimer = 0;
                    state = 1;
                    return;
                }
                game.endRace();
                return;
        }
    }
    public static final short[] levelData = new short[]{
        50, 0, 1, 108, 50, 700, 2, 80,
        50, 0, 1, 80, 50, 0, 1, 65,
        50, 160, 1, 50, 50, 0, 0, 80,
        1, 40, 20, 1, 50, 0, 1, 80,
        50, 0, 1, 50, 100, 0, 2, 0,
        50, 0, 1, 30, 50, -1400, 1, 60,
        50, -900, 1, 55, 50, 0, 1, 0,
        0, 17, 25, 0, 50, 1400, 1, 50,
        10, 80, 0, 0, 50, 90, 1, 40,
        100, 0, 0, 0, 50, -90, 1, 40,
        50, 0, 1, 30, 50, 14, 1, 50,
        50, 0, 1, 20, 4, 40, 20, 0,
        50, 180, 1, 50, 50, -180, 1, 50,
        50, 0, 1, 60, 0, 15, 25, 35,
        -1, 0, 0, 0, 50, 0, 1, 60,
        10, 30, 0, 0, 50, 0, 1, 30,
        50, 0, 2, 60, 50, -1000, 2, 60,
        50, 500, 1, 50, 1, 70, 20, 20,
        50, 0, 2, 65, 50, 500, 1, 60,
        100, 0, 0, 0, 50, 0, 1, 70,
        50, -300, 1, 70, 50, 50, 2, 65,
        50, 500, 2, 70, 50, 200, 1, 65,
        50, -20, 0, 65, 50, 160, 1, 60,
        4, 50, 20, 10, 50, 20, 1, 60,
        0, 10, 25, 20, 1, 20, 20, 20,
        50, -400, 1, 30, 50, 0, 1, 30,
        3, 70, 20, 70, 50, 800, 1, 30,
        50, 0, 1, 20, 50, 0, 2, 65,
        50, 0, 1, 20, 0, 19, 25, 40,
        -1, 0, 0, 0, 50, 0, 1, 80,
        1, 45, 20, 40, 50, 500, 1, 50,
        50, 0, 1, 40, 100, 0, 0, 0,
        50, 0, 1, 70, 50, -800, 1, 70,
        50, 0, 1, 50, 50, 700, 2, 60,
        50, 0, 1, 60, 100, 0, 0, 0,
        50, 0, 1, 60, 50, 0, 0, 60,
        100, 0, 0, 10, 50, 1000, 1, 70,
        0, 9, 25, 30, 50, 0, 1, 40,
        10, 20, 0, 20, 50, 0, 1, 30,
        50, -1000, 1, 40, 50, 0, 1, 50,
        100, 0, 0, 0, 50, 100, 1, 50,
        1, 25, 20, 20, 50, 800, 2, 75,
        0, 11, 25, 25, 50, -50, 1, 65,
        3, 20, 20, 10, 50, 0, 1, 20,
        10, 20, 0, 0, 50, 0, 1, 50,
        50, -400, 1, 60, 4, 50, 20, 20,
        50, 0, 1, 75, 0, 11, 25, 40,
        -1, 0, 0, 0, 50, 500, 1, 50,
        50, 0, 1, 30, 50, -700, 1, 50,
        1, 60, 20, 0, 50, 10, 2, 60,
        50, 0, 1, 60, 50, -300, 1, 60,
        100, 0, 0, 0, 50, 0, 1, 60,
        3, 0, 20, 20, 50, 200, 1, 30,
        10, 110, 20, 20, 0, 8, 25, 100,
        50, 300, 2, 70, 50, 0, 1, 80,
        50, -200, 1, 70, 50, 0, 1, 70,
        100, 0, 0, 20, 50, 100, 0, 70,
        50, 0, 1, 70, 0, 8, 25, 0,
        50, 100, 2, 70, 100, 0, 0, 0,
        50, -600, 1, 70, 1, 45, 20, 20,
        50, 0, 2, 70, 50, 0, 1, 60,
        50, 500, 1, 30, 4, 50, 20, 0,
        50, -500, 1, 30, 3, 35, 20, 20,
        50, 0, 0, 70, 4, 70, 20, 0,
        50, 0, 1, 30, 0, 8, 25, 40,
        -1, 0, 0, 0
    };
}
