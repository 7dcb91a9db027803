public final class EntityCollision
{

    /**
     * Slots below 4 are skipped in every loop here. Stops at the first entity that reports a hit,
     * so at most one trigger fires per call.
     */
    public static void collideAll(Sprite otherObj)
    {
        for(int i = 4; i < GameAssets.objectCount; i++)
        {
            if(bumpEntity(otherObj, GameAssets.objectSprites[i]))
            {
                break;
            }
        }
    }

    /**
     * Opens every chest-like entity the sprite overlaps, but returns on the first entity that
     * pushes it back, so later entities are not checked for chests in that pass.
     */
    private static boolean collideWithAll(Sprite otherObj, byte moveMode, int moveStep, boolean flag)
    {
        for(int i = 4; i < GameAssets.objectCount; i++)
        {
            interactType = getInteractType(otherObj, GameAssets.objectSprites[i]);
            if(interactType != -1)
            {
                GameCanvas.openChest(i, interactType);
            }
            if(pushEntity(otherObj, GameAssets.objectSprites[i], moveMode, moveStep, flag))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * In ghost mode entities never block, only their interactions are checked; tile movement still
     * follows in both cases.
     */
    public static boolean collide(Sprite otherObj, int moveStep)
    {
        if(GameCanvas.inRoom)
        {
            for(int i = 4; i < GameAssets.objectCount; i++)
            {
                interactType = getInteractType(otherObj, GameAssets.objectSprites[i]);
                if(interactType != -1)
                {
                    GameCanvas.openChest(i, interactType);
                }
            }


        } else
        if(collideWithAll(otherObj, otherObj.mode, moveStep, false))
        {
            return true;
        }
        return moveByDirection(otherObj, moveStep);
    }

    /**
     * Entities with flagW act as touch triggers; those with flagB chase the player and start a
     * scene transition once their hit box is fully inside the player's.
     */
    private static boolean bumpEntity(Sprite programObj, Sprite otherObj)
    {
        if(otherObj.flagW)
        {
            return touchEntity(programObj, otherObj);
        }
        if(otherObj.flagB)
        {
            if(!otherObj.isActive())
            {
                otherObj.tick();
                return false;
            }
            // Outer test: the entity box contains the player box; the getters are used as
            // left/top/right/bottom in this crossed order throughout the class.
            if(otherObj.getHitX1() < programObj.getBoundsLeft() && otherObj.getHitY1() < programObj.getBoundsTop() && otherObj.getHitX2() > programObj.getCenterX() && otherObj.getHitY2() > programObj.getHitBottom())
            {
                // Nudges the chaser 3 pixels toward the player on each axis; equal coordinates
                // leave that axis unchanged.
                if(otherObj.x > programObj.x)
                {
                    otherObj.moveX(-3);
                } else
                if(otherObj.x < programObj.x)
                {
                    otherObj.moveX(3);
                }
                if(otherObj.y > programObj.y)
                {
                    otherObj.moveY(-3);
                } else
                if(otherObj.y < programObj.y)
                {
                    otherObj.moveY(3);
                }
                otherObj.stateG = -1;
                // Inner test is the reverse containment; only when both hold does the encounter
                // start and return true.
                if(otherObj.getCenterX() < programObj.getHitX2() && otherObj.getHitBottom() < programObj.getHitY2() && otherObj.getBoundsLeft() > programObj.getHitX1() && otherObj.getBoundsTop() > programObj.getHitY1())
                {
                    ResourceLoader.baseLevel = otherObj.pulseC;

                    otherObj.setPaused(false);

                    EventScript.showHint(otherObj, (byte)0);

                    GameCanvas.actionPending = true;

                    GameCanvas.beginSceneTransition((byte)7);
                    return true;
                }
            } else
            {
                switch(otherObj.stateG)
                {
                    default:
                        return false;

                    case -1:
                        otherObj.steerToTarget();
                        return false;

                    case 0:
                        otherObj.animatePulse();
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Runs the entity's event once the player is inside its box; in ghost mode kind 0 is ignored.
     * Returns true even if the event is disabled, which still stops collideAll.
     */
    private static boolean touchEntity(Sprite programObj, Sprite otherObj)
    {
        if(!otherObj.isActive())
        {
            return false;
        }
        if(otherObj.getHitX1() < programObj.getBoundsLeft() && otherObj.getHitY1() < programObj.getBoundsTop() && otherObj.getHitX2() > programObj.getCenterX() && otherObj.getHitY2() > programObj.getHitBottom())
        {
            switch(otherObj.stateE)
            {
                case 0:
                    if(GameCanvas.inRoom)
                    {
                        return false;
                    }
                    break;

                default:
                    break;
            }
            if(GameCanvas.isEventEnabled(otherObj.stateF))
            {
                EventScript.triggerTypeFourteen(otherObj.stateF);
            }
            return true;
        }
        otherObj.animatePulse();
        return false;
    }

    /**
     * Pushes bookObj back to just outside programRef for the given direction (0 up, 1 down, 2
     * left, 3 right), but only when the overlap is less than moveStep and the tiles beside the
     * target edge don't block that way. Unless flag is set, it then slides the sprite sideways to
     * ease around the corner. Caches both boxes in the shared static fields, which later calls
     * overwrite.
     */
    private static boolean pushEntity(Sprite bookObj, Sprite programRef, byte moveMode, int moveStep, boolean flag)
    {
        if(!programRef.visible || programRef.flagB || programRef.flagEffect)
        {
            return false;
        }
        bumpAreaLeft = bookObj.getCenterX();
        bumpAreaRight = bookObj.getHitBottom();
        bookBoundsLeft = bookObj.getBoundsLeft();
        bookBoundsRight = bookObj.getBoundsTop();
        programBoundsLeft = programRef.getCenterX();
        programBoundsRight = programRef.getHitBottom();
        programRightEdge = programRef.getBoundsLeft();
        programLeftEdge = programRef.getBoundsTop();
        // A zero-width box has no collision area.
        if(programBoundsLeft == programRightEdge)
        {
            return false;
        }
        switch(moveMode)
        {
            //左
            case 2:
                if(!blocksLeft(TileMap.tileAt(programRightEdge >> 4, bumpAreaRight >> 4)) && !blocksLeft(TileMap.tileAt(programRightEdge >> 4, bookBoundsRight >> 4)) && bumpAreaLeft - programRightEdge < moveStep && programBoundsLeft < bookBoundsLeft && programBoundsRight < bookBoundsRight && programLeftEdge > bumpAreaRight)
                {
                    // Places the sprite one pixel past the entity's edge, keeping the sprite's
                    // offset between x and its box edge.
                    bookObj.setX(programRightEdge + (bookObj.x - bumpAreaLeft) + 1);
                    if(!flag)
                    {
                        alignY(bookObj, programRef);
                    }
                    return true;
                }
                break;
            case 1:
                if(!blocksDown(TileMap.tileAt(bumpAreaLeft >> 4, programBoundsRight >> 4)) && !blocksDown(TileMap.tileAt(bookBoundsLeft >> 4, programBoundsRight >> 4)) && programBoundsRight - bookBoundsRight < moveStep && programBoundsLeft < bookBoundsLeft && programRightEdge > bumpAreaLeft && programLeftEdge > bumpAreaRight)
                {
                    bookObj.setY(programBoundsRight + (bookObj.y - bookBoundsRight) - 1);
                    if(!flag)
                    {
                        alignX(bookObj, programRef);
                    }
                    return true;
                }
                break;
            case 0:
                if(!blocksUp(TileMap.tileAt(bumpAreaLeft >> 4, programLeftEdge >> 4)) && !blocksUp(TileMap.tileAt(bookBoundsLeft >> 4, programLeftEdge >> 4)) && bumpAreaRight - programLeftEdge < moveStep && programBoundsLeft < bookBoundsLeft && programBoundsRight < bookBoundsRight && programRightEdge > bumpAreaLeft)
                {
                    bookObj.setY(programLeftEdge + (bookObj.y - bumpAreaRight) + 1);
                    if(!flag)
                    {
                        alignX(bookObj, programRef);
                    }
                    return true;
                }
                break;
            case 3:
                if(!blocksRight(TileMap.tileAt(programBoundsLeft >> 4, bumpAreaRight >> 4)) && !blocksRight(TileMap.tileAt(programBoundsLeft >> 4, bookBoundsRight >> 4)) && programBoundsLeft - bookBoundsLeft < moveStep && programBoundsRight < bookBoundsRight && programRightEdge > bumpAreaLeft && programLeftEdge > bumpAreaRight)
                {
                    bookObj.setX(programBoundsLeft + (bookObj.x - bookBoundsLeft) - 1);
                    if(!flag)
                    {
                        alignY(bookObj, programRef);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    public static void updateAll()
    {
        for(int i = 4; i < GameAssets.objectCount; i++)
        {
            if(GameAssets.objectSprites[i].flagB)
            {
                GameAssets.objectSprites[i].animatePulse();
            }
        }

    }

    /**
     * True only on even frames and for sprites whose hit box has width.
     */
    public static boolean canAct(Sprite movable)
    {
        return movable.frame % 2 == 0 && movable.getHitX1() != movable.getHitX2();
    }

    /**
     * Relies on the cached box fields set here; moveUp and the others read them.
     */
    private static boolean moveByDirection(Sprite movable, int moveStep)
    {
        if(!movable.visible)
        {
            return false;
        }
        bumpAreaLeft = movable.getCenterX();
        bumpAreaRight = movable.getHitBottom();
        bookBoundsLeft = movable.getBoundsLeft();
        bookBoundsRight = movable.getBoundsTop();
        switch(movable.mode)
        {
            case 0:
                return moveUp(movable, moveStep);
            case 1:
                return moveDown(movable, moveStep);
            case 2:
                return moveLeft(movable, moveStep);
            case 3:
                return moveRight(movable, moveStep);
        }
        return false;
    }

    // Returns -1 when there is nothing to interact with, otherwise 8, 32 or 64
    public static int getInteractType(Sprite player, Sprite target)
    {
        int type = -1;
        if((target.visible || target.flagEffect) && !target.flagB && !target.flagR && !target.flagMirror && target.getHitX1() != target.getHitX2() && target.getHitX1() < player.getBoundsLeft() && target.getHitY1() < player.getBoundsTop() && target.getHitX2() > player.getCenterX() && target.getHitY2() > player.getHitBottom())
        {
            if(target.flagEffect)
            {
                switch(target.stateE)
                {
                    case 0:
                        if(GameCanvas.inRoom)
                        {
                            return type;
                        }
                        break;

                    default:
                        break;
                }
                if(GameCanvas.progress >= target.stateD && GameCanvas.isEventEnabled(target.stateF))
                {
                    type = 64;
                }
            } else
            if(target.flagG)
            {
                type = 8;
            } else
            if(target.flagS)
            {
                type = 32;
            }
        }
        return type;
    }

    /**
     * Also true when the tile under the sprite's origin is 0 or -2.
     */
    public static boolean isBlocked(Sprite movable)
    {
        for(int i = 4; i < GameAssets.objectCount; i++)
        {
            if(overlapsSide(movable, GameAssets.objectSprites[i]))
            {
                return true;
            }
        }

        return isEmptyTile(TileMap.tileAt(movable.x >> 4, movable.y >> 4));
    }

    /**
     * Tiles are 16 pixels, so >> 4 gives the tile index. leap is the distance to the top of the
     * current tile, e.g. bottom at 37 gives (2*16) - 37 + 1 = -4. When the step doesn't reach that
     * edge the move is left to the caller.
     */
    private static boolean moveUp(Sprite movable, int travelDistance)
    {
        int mx = movable.x >> 4;
        int my = bumpAreaRight >> 4;
        int leap = (my << 4) - bumpAreaRight + 1;
        if(leap <= -travelDistance)
        {
            return false;
        }
        int passability = TileMap.tileAt(mx, my - 1);
        // Codes 9 and above are event tiles: the sprite is moved onto the edge and the event
        // fires.
        if(isSpecialTile((byte)passability))
        {
            movable.moveY(leap);
            if(GameCanvas.inRoom)
            {
                PartyState.moveLeader((byte)0, false);
            }
            EventScript.triggerEvent((byte)passability);

            return true;
        }
        // Ghost mode only passes through codes of -2 or less.
        if(GameCanvas.inRoom)
        {
            if(isOutOfBounds((byte)passability))
            {
                movable.moveY(leap);
                return true;
            } else
            {

                return false;
            }
        }
        // When blocked, the sprite is moved to the edge, then slid 2 pixels to the side that is
        // open so it can round corners.
        if(blocksUp((byte)passability))
        {
            movable.moveY(leap);
            if(blocksRight((byte)TileMap.tileAt(mx + 1, my)) || blocksUp((byte)TileMap.tileAt(mx + 1, my - 1)))
            {
                if(!blocksLeft((byte)TileMap.tileAt(mx - 1, my)))
                {
                    my--;
                    if(!blocksUp((byte)TileMap.tileAt(mx - 1, my)) && !collideWithAll(movable, (byte)2, 2, true))
                    {
                        movable.moveX(-2);
                    }
                }
            } else
            if(!collideWithAll(movable, (byte)3, 2, true))
            {
                movable.moveX(2);
            }

            return true;
        }
        // If the box spans two tile columns, the edge is snapped so the sprite clears whichever
        // neighbouring column blocks.
        int oldX = bumpAreaLeft >> 4;
        int oldNewX = bookBoundsLeft >> 4;
        if(oldX == oldNewX)
        {
            return false;
        }
        if(mx == oldX)
        {
            my--;
            if(blocksUp((byte)TileMap.tileAt(mx + 1, my)))
            {
                movable.moveY(leap);
                movable.moveX((mx + 1 << 4) - bookBoundsLeft - 1);
                collideWithAll(movable, (byte)2, 2, true);

                return true;
            }
        } else
        {
            my--;
            if(blocksUp((byte)TileMap.tileAt(mx - 1, my)))
            {
                movable.moveY(leap);
                movable.moveX((mx << 4) - bumpAreaLeft + 1);
                collideWithAll(movable, (byte)3, 2, true);

                return true;
            }
        }
        return false;
    }

    private static boolean moveDown(Sprite movable, int travelDistance)
    {
        int mx = movable.x >> 4;
        int my = bookBoundsRight >> 4;
        // Distance to the bottom of the current tile, e.g. top at 20 gives 32 - 20 - 1 = 11;
        // movement is handled only when the step would cross it.
        int leap = (my + 1 << 4) - bookBoundsRight - 1;
        if(leap < travelDistance)
        {
            int passability = TileMap.tileAt(mx, my + 1);
            if(isSpecialTile((byte)passability))
            {
                movable.moveY(leap);
                if(GameCanvas.inRoom)
                {
                    PartyState.moveLeader((byte)1, false);
                }
                EventScript.triggerEvent((byte)passability);

                return true;
            }
            if(GameCanvas.inRoom)
            {
                if(isOutOfBounds((byte)passability))
                {
                    movable.moveY(leap);

                    return true;
                } else
                {
                    return false;
                }
            }
            if(blocksDown((byte)passability))
            {
                movable.moveY(leap);
                if(blocksRight((byte)TileMap.tileAt(mx + 1, my)) || blocksDown((byte)TileMap.tileAt(mx + 1, my + 1)))
                {
                    if(!blocksLeft((byte)TileMap.tileAt(mx - 1, my)))
                    {
                        my++;
                        if(!blocksDown((byte)TileMap.tileAt(mx - 1, my)) && !collideWithAll(movable, (byte)2, 2, true))
                        {
                            movable.moveX(-2);
                        }
                    }
                } else
                if(!collideWithAll(movable, (byte)3, 2, true))
                {
                    movable.moveX(2);
                }

                return true;
            }
            int oldX = bumpAreaLeft >> 4;
            int oldNewX = bookBoundsLeft >> 4;
            if(oldX == oldNewX)
            {
                return false;
            }
            if(mx == oldX)
            {
                my++;
                if(blocksDown((byte)TileMap.tileAt(mx + 1, my)))
                {
                    movable.moveY(leap);
                    movable.moveX((mx + 1 << 4) - bookBoundsLeft - 1);
                    collideWithAll(movable, (byte)2, 2, true);

                    return true;
                }
            } else
            {
                my++;
                if(blocksDown((byte)TileMap.tileAt(mx - 1, my)))
                {
                    movable.moveY(leap);
                    movable.moveX((mx << 4) - bumpAreaLeft + 1);
                    collideWithAll(movable, (byte)3, 2, true);

                    return true;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * Overlap test with shared cached fields, same crossed getter order as pushEntity.
     */
    private static boolean overlapsSide(Sprite myRef, Sprite otherRef)
    {
        if(!otherRef.visible || otherRef.flagB || otherRef.flagEffect)
        {
            return false;
        }
        bumpAreaLeft = myRef.getCenterX();
        bumpAreaRight = myRef.getHitBottom();
        bookBoundsLeft = myRef.getBoundsLeft();
        bookBoundsRight = myRef.getBoundsTop();
        programBoundsLeft = otherRef.getCenterX();
        programBoundsRight = otherRef.getHitBottom();
        programRightEdge = otherRef.getBoundsLeft();
        programLeftEdge = otherRef.getBoundsTop();
        return programBoundsLeft != programRightEdge && programBoundsLeft < bookBoundsLeft && programBoundsRight < bookBoundsRight && programRightEdge > bumpAreaLeft && programLeftEdge > bumpAreaRight;
    }

    /**
     * Slides 2 pixels away from the other sprite horizontally, stopping early if another entity or
     * a tile takes over.
     */
    private static void alignX(Sprite movable, Sprite programControl)
    {
        bumpAreaLeft = movable.getCenterX();
        bumpAreaRight = movable.getHitBottom();
        bookBoundsLeft = movable.getBoundsLeft();
        bookBoundsRight = movable.getBoundsTop();
        if(movable.x > programControl.x)
        {
            if(!collideWithAll(movable, (byte)3, 2, true) && !moveRight(movable, 2))
            {
                movable.moveX(2);
            }
        } else
        if(!collideWithAll(movable, (byte)2, 2, true) && !moveLeft(movable, 2))
        {
            movable.moveX(-2);
        }
    }

    /**
     * Mirror of moveUp for the horizontal axis; momentum is always true, so every success returns
     * true.
     */
    private static boolean moveLeft(Sprite movable, int travelDistance)
    {
        boolean momentum;
        momentum = true;
        int mx = bumpAreaLeft >> 4;
        int my = movable.y >> 4;
        int leap = (mx << 4) - bumpAreaLeft + 1;
        if(leap <= -travelDistance)
        {
            return false;
        }
        int passability = TileMap.tileAt(mx - 1, my);
        if(isSpecialTile((byte)passability))
        {
            movable.moveX(leap);
            if(GameCanvas.inRoom)
            {
                PartyState.moveLeader((byte)2, false);
            }
            EventScript.triggerEvent((byte)passability);

            return momentum;
        }
        if(GameCanvas.inRoom)
        {
            if(isOutOfBounds((byte)passability))
            {
                movable.moveX(leap);
                return momentum;
            } else
            {
                return false;
            }
        }
        if(blocksLeft((byte)passability))
        {
            movable.moveX(leap);
            if(blocksLeft((byte)TileMap.tileAt(mx - 1, my + 1)) || blocksDown((byte)TileMap.tileAt(mx, my + 1)))
            {
                if(!blocksLeft((byte)TileMap.tileAt(mx - 1, my - 1)))
                {
                    my--;
                    if(!blocksUp((byte)TileMap.tileAt(mx, my)) && !collideWithAll(movable, (byte)0, 2, true))
                    {
                        movable.moveY(-2);
                    }
                }
            } else
            if(!collideWithAll(movable, (byte)1, 2, true))
            {
                movable.moveY(2);
            }

            return momentum;
        }
        int oldY = bumpAreaRight >> 4;
        int oldNewY = bookBoundsRight >> 4;
        if(oldY == oldNewY)
        {
            return false;
        }
        if(my == oldY)
        {
            mx--;
            if(blocksLeft((byte)TileMap.tileAt(mx, my + 1)))
            {
                movable.moveX(leap);
                movable.moveY((my + 1 << 4) - bookBoundsRight - 1);
                collideWithAll(movable, (byte)0, 2, true);

                return momentum;
            }
        } else
        {
            mx--;
            if(blocksLeft((byte)TileMap.tileAt(mx, my - 1)))
            {
                movable.moveX(leap);
                movable.moveY((my << 4) - bumpAreaRight + 1);
                collideWithAll(movable, (byte)1, 2, true);

                return momentum;
            }
        }
        return false;
    }

    private static void alignY(Sprite movable, Sprite programControl)
    {
        bumpAreaLeft = movable.getCenterX();
        bumpAreaRight = movable.getHitBottom();
        bookBoundsLeft = movable.getBoundsLeft();
        bookBoundsRight = movable.getBoundsTop();
        if(movable.y > programControl.y)
        {
            if(!collideWithAll(movable, (byte)1, 2, true) && !moveDown(movable, 2))
            {
                movable.moveY(2);
            }
        } else
        if(!collideWithAll(movable, (byte)0, 2, true) && !moveUp(movable, 2))
        {
            movable.moveY(-2);
        }
    }

    private static boolean moveRight(Sprite movable, int travelDistance)
    {
        boolean momentum = true;
        int mx = bookBoundsLeft >> 4;
        int my = movable.y >> 4;
        // Distance to the right edge of the current tile, e.g. left at 40 gives 48 - 40 - 1 = 7.
        int leap = (mx + 1 << 4) - bookBoundsLeft - 1;
        if(leap < travelDistance)
        {
            int passability = TileMap.tileAt(mx + 1, my);
            if(isSpecialTile((byte)passability))
            {
                movable.moveX(leap);
                if(GameCanvas.inRoom)
                {
                    PartyState.moveLeader((byte)3, false);
                }
                EventScript.triggerEvent((byte)passability);

                return momentum;
            }
            if(GameCanvas.inRoom)
            {
                if(isOutOfBounds((byte)passability))
                {
                    movable.moveX(leap);
                    return momentum;
                } else
                {
                    return false;
                }
            }
            if(blocksRight((byte)passability))
            {
                movable.moveX(leap);
                if(blocksRight((byte)TileMap.tileAt(mx + 1, my + 1)) || blocksDown((byte)TileMap.tileAt(mx, my + 1)))
                {
                    if(!blocksRight((byte)TileMap.tileAt(mx + 1, my - 1)))
                    {
                        my--;
                        if(!blocksUp((byte)TileMap.tileAt(mx, my)) && !collideWithAll(movable, (byte)0, 2, true))
                        {
                            movable.moveY(-2);
                        }
                    }
                } else
                if(!collideWithAll(movable, (byte)1, 2, true))
                {
                    movable.moveY(2);
                }

                return momentum;
            }
            int oldY = bumpAreaRight >> 4;
            int oldNewY = bookBoundsRight >> 4;
            if(oldY == oldNewY)
            {
                return false;
            }
            if(my == oldY)
            {
                mx++;
                if(blocksRight((byte)TileMap.tileAt(mx, my + 1)))
                {
                    movable.moveX(leap);
                    movable.moveY((my + 1 << 4) - bookBoundsRight - 1);
                    collideWithAll(movable, (byte)0, 2, true);

                    return momentum;
                }
            } else
            {
                mx++;
                if(blocksRight((byte)TileMap.tileAt(mx, my - 1)))
                {
                    movable.moveX(leap);
                    movable.moveY((my << 4) - bumpAreaRight + 1);
                    collideWithAll(movable, (byte)1, 2, true);

                    return momentum;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * Codes 9 and above trigger events through EventScript.triggerEvent.
     */
    private static boolean isSpecialTile(byte passability)
    {
        return passability >= 9;
    }

    /**
     * -2 and 0 block all four directions, as the blocks tables show.
     */
    private static boolean isEmptyTile(byte passability)
    {
        return passability == 0 || passability == -2;
    }

    private static boolean isOutOfBounds(byte passability)
    {
        return passability <= -2;
    }

    /**
     * Each direction has its own set of one-way codes besides the fully solid -2 and 0.
     */
    private static boolean blocksUp(byte passability)
    {
        switch(passability)
        {
            case -2:
            case 0:
            case 3:
            case 6:
            case 7:
                return true;
        }
        return false;
    }

    private static boolean blocksDown(byte passability)
    {
        switch(passability)
        {
            case -2:
            case 0:
            case 1:
            case 5:
            case 8:
                return true;
        }
        return false;
    }

    private static boolean blocksLeft(byte passability)
    {
        switch(passability)
        {
            case -2:
            case 0:
            case 4:
            case 7:
            case 8:
                return true;
        }
        return false;
    }

    private static boolean blocksRight(byte passability)
    {
        switch(passability)
        {
            case -2:
            case 0:
            case 2:
            case 5:
            case 6:
                return true;
        }
        return false;
    }

    /**
     * Scratch fields shared by all methods; not reentrant, and nested calls through collideWithAll
     * overwrite them.
     */
    private static int interactType = 0;
    private static int bumpAreaLeft = 0;
    private static int bumpAreaRight = 0;
    private static int bookBoundsLeft = 0;
    private static int bookBoundsRight = 0;
    private static int programBoundsLeft = 0;
    private static int programBoundsRight = 0;
    private static int programRightEdge = 0;
    private static int programLeftEdge = 0;
}
