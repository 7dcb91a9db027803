/**
 * Resolves a moving sprite's collisions with the scene's entity sprites (GameAssets.objectSprites
 * from index 4 up to objectCount) and with the 16-pixel tile grid read through TileMap.tileAt.
 * collide is the movement path: outside rooms, collideWithAll first tries to push the mover out of
 * an entity with pushEntity, then moveByDirection picks moveUp, moveDown, moveLeft or moveRight
 * from the sprite's mode. Those methods snap the sprite against tile edges, fire tile events or
 * nudge it around corners. The nudges call collideWithAll again with a 2-pixel step and noSlide
 * set, so an entity push can stop them without further sliding. The box fields at the end are
 * shared scratch state: the move methods read mover values that their caller must have just
 * filled, and every pushEntity or overlapsSide call overwrites them. Separately, collideAll and
 * bumpEntity run touch-trigger events and chaser pursuit, and the interaction checks pass
 * candidate indices with a type code to GameCanvas.
 */
public final class EntityCollision
{

    /**
     * Bumps entities in index order and stops at the first for which bumpEntity returns true,
     * which happens when touchEntity reports an overlap or a chaser catches the player; entities
     * after that one are not bumped in this call.
     */
    public static void collideAll(Sprite mover)
    {
        for(int i = 4; i < GameAssets.objectCount; i++)
        {
            if(bumpEntity(mover, GameAssets.objectSprites[i]))
            {
                break;
            }
        }
    }

    /**
     * Offers every entity the sprite can interact with as the candidate, but returns on the first
     * entity that pushes it back, so later entities are not checked in that pass.
     */
    private static boolean collideWithAll(Sprite mover, byte moveMode, int moveStep, boolean noSlide)
    {
        for(int i = 4; i < GameAssets.objectCount; i++)
        {
            // The type goes into the shared static field, so after the loop it holds the value for
            // the last entity examined; the candidate is registered before pushEntity runs, so an
            // entity that pushes the mover is still offered.
            interactType = getInteractType(mover, GameAssets.objectSprites[i]);
            if(interactType != -1)
            {
                GameCanvas.setCandidate(i, interactType);
            }
            if(pushEntity(mover, GameAssets.objectSprites[i], moveMode, moveStep, noSlide))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when an entity pushed the mover back or a move method handled the step at a
     * tile edge; false means neither acted, and no path that returns false has moved the sprite.
     */
    public static boolean collide(Sprite mover, int moveStep)
    {
        // Inside a room entities never push the mover; they are only checked as interaction
        // candidates, and the tile step always runs.
        if(GameCanvas.inRoom)
        {
            for(int i = 4; i < GameAssets.objectCount; i++)
            {
                interactType = getInteractType(mover, GameAssets.objectSprites[i]);
                if(interactType != -1)
                {
                    GameCanvas.setCandidate(i, interactType);
                }
            }


        } else
        if(collideWithAll(mover, mover.mode, moveStep, false))
        {
            return true;
        }
        // Reached in rooms and, outside them, whenever no entity pushed the mover back;
        // moveByDirection takes the direction from mover.mode, not from an argument.
        return moveByDirection(mover, moveStep);
    }

    /**
     * Touch-trigger entities run their event; chasers chase the player and start a
     * scene transition once their hit box is fully inside the player's.
     */
    private static boolean bumpEntity(Sprite player, Sprite entity)
    {
        if(entity.touchTrigger)
        {
            return touchEntity(player, entity);
        }
        if(entity.chaser)
        {
            // An inactive chaser only advances with tick and cannot catch the player in this pass.
            if(!entity.isActive())
            {
                entity.tick();
                return false;
            }
            // Outer test: the entity's hit box overlaps the player's body box.
            if(entity.getHitLeft() < player.getBodyRight() && entity.getHitTop() < player.getBodyBottom() && entity.getHitRight() > player.getBodyLeft() && entity.getHitBottom() > player.getBodyTop())
            {
                // Calls moveX and moveY with 3 toward the player on each axis where the positions
                // differ, and with nothing on an axis where they are equal.
                if(entity.x > player.x)
                {
                    entity.moveX(-3);
                } else
                if(entity.x < player.x)
                {
                    entity.moveX(3);
                }
                if(entity.y > player.y)
                {
                    entity.moveY(-3);
                } else
                if(entity.y < player.y)
                {
                    entity.moveY(3);
                }
                // Setting chaseState to -1 makes a later pass, once the outer overlap test fails,
                // take the steerToTarget branch.
                entity.chaseState = -1;
                // Second test after the step: the chaser's body box against the player's hit box,
                // the reverse pairing of the outer test.
                if(entity.getBodyLeft() < player.getHitRight() && entity.getBodyTop() < player.getHitBottom() && entity.getBodyRight() > player.getHitLeft() && entity.getBodyBottom() > player.getHitTop())
                {
                    // The catch sets the base level from the chaser, unpauses it, shows its hint,
                    // flags a pending action and starts scene transition 7, in that order, then
                    // returns true so collideAll stops bumping further entities.
                    ResourceLoader.baseLevel = entity.chaserLevel;

                    entity.setPaused(false);

                    EventScript.showHint(entity, (byte)0);

                    GameCanvas.actionPending = true;

                    GameCanvas.beginSceneTransition((byte)7);
                    return true;
                }
            } else
            {
                // Without overlap, state -1 steers, state 0 animates, and any other state does
                // nothing; all three end by returning false.
                switch(entity.chaseState)
                {
                    default:
                        return false;

                    case -1:
                        entity.steerToTarget();
                        return false;

                    case 0:
                        entity.animatePulse();
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Returns true whenever an active entity's hit box overlaps the player's body box, even if its
     * event is disabled, so collideAll stops there; eventKind 0 inside a room is the one
     * overlapping case that returns false.
     */
    private static boolean touchEntity(Sprite player, Sprite entity)
    {
        if(!entity.isActive())
        {
            return false;
        }
        if(entity.getHitLeft() < player.getBodyRight() && entity.getHitTop() < player.getBodyBottom() && entity.getHitRight() > player.getBodyLeft() && entity.getHitBottom() > player.getBodyTop())
        {
            switch(entity.eventKind)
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
            if(GameCanvas.isEventEnabled(entity.eventId))
            {
                EventScript.startEventBlock(entity.eventId);
            }
            return true;
        }
        // Reached only for an active entity that does not overlap; inactive ones return earlier
        // without animating.
        entity.animatePulse();
        return false;
    }

    /**
     * Pushes mover back to just outside obstacle for the given direction (0 up, 1 down, 2
     * left, 3 right), but only when the overlap is less than moveStep and the tiles beside the
     * target edge don't block that way. Unless noSlide is set, it then slides the sprite sideways to
     * ease around the corner. Caches both boxes in the shared static fields, which later calls
     * overwrite.
     */
    private static boolean pushEntity(Sprite mover, Sprite obstacle, byte moveMode, int moveStep, boolean noSlide)
    {
        // Invisible, chaser and event-area entities never block movement.
        if(!obstacle.visible || obstacle.chaser || obstacle.eventArea)
        {
            return false;
        }
        moverLeft = mover.getBodyLeft();
        moverTop = mover.getBodyTop();
        moverRight = mover.getBodyRight();
        moverBottom = mover.getBodyBottom();
        obstacleLeft = obstacle.getBodyLeft();
        obstacleTop = obstacle.getBodyTop();
        obstacleRight = obstacle.getBodyRight();
        obstacleBottom = obstacle.getBodyBottom();
        // A zero-width body box counts as no body; overlapsSide applies the same check.
        if(obstacleLeft == obstacleRight)
        {
            return false;
        }
        switch(moveMode)
        {
            //左
            case 2:
                // The gap test also passes for any existing overlap, since the difference is then
                // negative. Example: body left 40, x 44, obstacle right 38, step 4: 40 - 38 = 2 <
                // 4, so setX(38 + 4 + 1) = 43 and the body's left edge lands at 39, one pixel past
                // the obstacle.
                if(!blocksLeft(TileMap.tileAt(obstacleRight >> 4, moverTop >> 4)) && !blocksLeft(TileMap.tileAt(obstacleRight >> 4, moverBottom >> 4)) && moverLeft - obstacleRight < moveStep && obstacleLeft < moverRight && obstacleTop < moverBottom && obstacleBottom > moverTop)
                {
                    mover.setX(obstacleRight + (mover.x - moverLeft) + 1);
                    if(!noSlide)
                    {
                        // After a horizontal push the slide is vertical, and after a vertical push
                        // it is horizontal.
                        alignY(mover, obstacle);
                    }
                    return true;
                }
                break;
            // Example: y 50, body bottom 56, obstacle top 58, step 4: 58 - 56 = 2 < 4, so setY(58
            // - 6 - 1) = 51 and the body's bottom rests at 57, one pixel above the obstacle.
            case 1:
                if(!blocksDown(TileMap.tileAt(moverLeft >> 4, obstacleTop >> 4)) && !blocksDown(TileMap.tileAt(moverRight >> 4, obstacleTop >> 4)) && obstacleTop - moverBottom < moveStep && obstacleLeft < moverRight && obstacleRight > moverLeft && obstacleBottom > moverTop)
                {
                    mover.setY(obstacleTop + (mover.y - moverBottom) - 1);
                    if(!noSlide)
                    {
                        alignX(mover, obstacle);
                    }
                    return true;
                }
                break;
            // Mirror of the downward case: the body's top is placed one pixel below the obstacle's
            // bottom, after checking the tiles under both of the mover's columns on the obstacle's
            // bottom row.
            case 0:
                if(!blocksUp(TileMap.tileAt(moverLeft >> 4, obstacleBottom >> 4)) && !blocksUp(TileMap.tileAt(moverRight >> 4, obstacleBottom >> 4)) && moverTop - obstacleBottom < moveStep && obstacleLeft < moverRight && obstacleTop < moverBottom && obstacleRight > moverLeft)
                {
                    mover.setY(obstacleBottom + (mover.y - moverTop) + 1);
                    if(!noSlide)
                    {
                        alignX(mover, obstacle);
                    }
                    return true;
                }
                break;
            // Mirror of the leftward case: the body's right edge ends one pixel left of the
            // obstacle's left edge.
            case 3:
                if(!blocksRight(TileMap.tileAt(obstacleLeft >> 4, moverTop >> 4)) && !blocksRight(TileMap.tileAt(obstacleLeft >> 4, moverBottom >> 4)) && obstacleLeft - moverRight < moveStep && obstacleTop < moverBottom && obstacleRight > moverLeft && obstacleBottom > moverTop)
                {
                    mover.setX(obstacleLeft + (mover.x - moverRight) - 1);
                    if(!noSlide)
                    {
                        alignY(mover, obstacle);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Animates every chaser from index 4 up, whatever its state or activity.
     */
    public static void updateAll()
    {
        for(int i = 4; i < GameAssets.objectCount; i++)
        {
            if(GameAssets.objectSprites[i].chaser)
            {
                GameAssets.objectSprites[i].animatePulse();
            }
        }

    }

    /**
     * True on even frames for sprites whose hit box has width; e.g. frame 3 gives false, as does a
     * zero-width hit box on frame 4.
     */
    public static boolean canAct(Sprite movable)
    {
        return movable.frame % 2 == 0 && movable.getHitLeft() != movable.getHitRight();
    }

    /**
     * Invisible sprites and modes outside 0 to 3 return false without moving.
     */
    private static boolean moveByDirection(Sprite movable, int moveStep)
    {
        if(!movable.visible)
        {
            return false;
        }
        // These fields must be filled here because the four move methods read moverLeft, moverTop,
        // moverRight and moverBottom instead of querying the sprite.
        moverLeft = movable.getBodyLeft();
        moverTop = movable.getBodyTop();
        moverRight = movable.getBodyRight();
        moverBottom = movable.getBodyBottom();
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
        // Stays -1 unless every entry test passes and a branch below assigns a type.
        int type = -1;
        // The target must be visible or an event area, must not be a chaser, flagR or flagMirror
        // sprite, must have a hit box with width, and that hit box must overlap the player's body
        // box.
        if((target.visible || target.eventArea) && !target.chaser && !target.flagR && !target.flagMirror && target.getHitLeft() != target.getHitRight() && target.getHitLeft() < player.getBodyRight() && target.getHitTop() < player.getBodyBottom() && target.getHitRight() > player.getBodyLeft() && target.getHitBottom() > player.getBodyTop())
        {
            if(target.eventArea)
            {
                switch(target.eventKind)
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
                // An event area counts only once progress reaches its minProgress and its event is
                // enabled; otherwise it reports -1 even when overlapping.
                if(GameCanvas.progress >= target.minProgress && GameCanvas.isEventEnabled(target.eventId))
                {
                    type = 64;
                }
            } else
            if(target.talker)
            {
                // A sprite flagged both talker and chest reports 8, since talker is tested first;
                // an event area never reaches these tests.
                type = 8;
            } else
            if(target.chest)
            {
                type = 32;
            }
        }
        return type;
    }

    /**
     * True if any entity's body box overlaps the sprite's body box; otherwise the tile under the
     * sprite's x and y decides, counting as blocked when its code is 0 or -2. Each overlapsSide
     * call overwrites the shared box fields.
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
     * current tile, e.g. top at 37 gives (2*16) - 37 + 1 = -4. When the step doesn't reach that
     * edge the move is left to the caller.
     */
    private static boolean moveUp(Sprite movable, int travelDistance)
    {
        int mx = movable.x >> 4;
        int my = moverTop >> 4;
        int leap = (my << 4) - moverTop + 1;
        // Example: top at 37 gives leap -4, so a step of 4 or less returns false here while a step
        // of 5 or more goes on to test the tile above.
        if(leap <= -travelDistance)
        {
            return false;
        }
        // The tile above, taken in the column of the sprite's x, not of its body edges.
        int passability = TileMap.tileAt(mx, my - 1);
        // Codes 9 and above snap the sprite to the edge, make the party leader follow upward when
        // in a room, and pass the code to EventScript.triggerEvent.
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
        // Inside a room only codes -2 and below let the sprite snap to the edge; any other code
        // returns false with no corner sliding.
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
        // After snapping to the edge the sprite slides 2 pixels right, unless the tile to the
        // right or the one above that blocks; in that case it tries 2 pixels left when the left
        // and up-left tiles allow it. Each slide first runs collideWithAll with noSlide, and an
        // entity push, when it happens, replaces the slide.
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
        // The tile above the sprite's own column is open, but if the body spans two columns the
        // tile above the other column may still block.
        int leftColumn = moverLeft >> 4;
        int rightColumn = moverRight >> 4;
        if(leftColumn == rightColumn)
        {
            // A body within one column has no second column to catch on, so nothing moves and
            // false is returned.
            return false;
        }
        if(mx == leftColumn)
        {
            my--;
            if(blocksUp((byte)TileMap.tileAt(mx + 1, my)))
            {
                movable.moveY(leap);
                // Shifts the body left so its right edge sits on the last pixel of column mx; e.g.
                // mx 2 and right edge 52 give 48 - 52 - 1 = -5, moving the edge to 47, then
                // entities are checked in the leftward direction.
                movable.moveX((mx + 1 << 4) - moverRight - 1);
                collideWithAll(movable, (byte)2, 2, true);

                return true;
            }
        } else
        {
            my--;
            if(blocksUp((byte)TileMap.tileAt(mx - 1, my)))
            {
                movable.moveY(leap);
                // Shifts the body right so its left edge sits one pixel into column mx; e.g. mx 3
                // and left edge 45 give 48 - 45 + 1 = 4, moving the edge to 49.
                movable.moveX((mx << 4) - moverLeft + 1);
                collideWithAll(movable, (byte)3, 2, true);

                return true;
            }
        }
        return false;
    }

    private static boolean moveDown(Sprite movable, int travelDistance)
    {
        int mx = movable.x >> 4;
        int my = moverBottom >> 4;
        // Distance to the bottom of the current tile, e.g. bottom at 20 gives 32 - 20 - 1 = 11;
        // movement is handled only when the step would cross it.
        int leap = (my + 1 << 4) - moverBottom - 1;
        // Unlike moveUp, the step test wraps every branch; with the leap of 11 from the example
        // above, a step of 11 returns false at the end while a step of 12 proceeds.
        if(leap < travelDistance)
        {
            // The tile below, taken in the column of the sprite's x.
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
            // Same corner slide as in moveUp, checking the tiles beside and below instead of
            // beside and above.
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
            int leftColumn = moverLeft >> 4;
            int rightColumn = moverRight >> 4;
            if(leftColumn == rightColumn)
            {
                return false;
            }
            if(mx == leftColumn)
            {
                my++;
                if(blocksDown((byte)TileMap.tileAt(mx + 1, my)))
                {
                    movable.moveY(leap);
                    // Same column shift as in moveUp, followed by an entity check in the direction
                    // of the shift.
                    movable.moveX((mx + 1 << 4) - moverRight - 1);
                    collideWithAll(movable, (byte)2, 2, true);

                    return true;
                }
            } else
            {
                my++;
                if(blocksDown((byte)TileMap.tileAt(mx - 1, my)))
                {
                    movable.moveY(leap);
                    movable.moveX((mx << 4) - moverLeft + 1);
                    collideWithAll(movable, (byte)3, 2, true);

                    return true;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * Overlap test of the two body boxes, through the same cached fields as pushEntity.
     */
    private static boolean overlapsSide(Sprite mover, Sprite obstacle)
    {
        if(!obstacle.visible || obstacle.chaser || obstacle.eventArea)
        {
            return false;
        }
        moverLeft = mover.getBodyLeft();
        moverTop = mover.getBodyTop();
        moverRight = mover.getBodyRight();
        moverBottom = mover.getBodyBottom();
        obstacleLeft = obstacle.getBodyLeft();
        obstacleTop = obstacle.getBodyTop();
        obstacleRight = obstacle.getBodyRight();
        obstacleBottom = obstacle.getBodyBottom();
        return obstacleLeft != obstacleRight && obstacleLeft < moverRight && obstacleTop < moverBottom && obstacleRight > moverLeft && obstacleBottom > moverTop;
    }

    /**
     * Slides the sprite 2 pixels horizontally: right when its x exceeds the obstacle's, left
     * otherwise, including equal x; an entity push or a tile edge handled by moveRight or moveLeft
     * takes the place of the plain shift.
     */
    private static void alignX(Sprite movable, Sprite obstacle)
    {
        // Refilled because the push just moved the sprite, and moveRight and moveLeft read these
        // fields.
        moverLeft = movable.getBodyLeft();
        moverTop = movable.getBodyTop();
        moverRight = movable.getBodyRight();
        moverBottom = movable.getBodyBottom();
        if(movable.x > obstacle.x)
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
     * Mirrors moveUp on the horizontal axis; momentum is never reassigned, so each handled path
     * returns true.
     */
    private static boolean moveLeft(Sprite movable, int travelDistance)
    {
        boolean momentum;
        momentum = true;
        int mx = moverLeft >> 4;
        int my = movable.y >> 4;
        // Example: left edge 37 gives 32 - 37 + 1 = -4, so steps of 4 or less return false and
        // larger steps test the tile to the left.
        int leap = (mx << 4) - moverLeft + 1;
        if(leap <= -travelDistance)
        {
            return false;
        }
        // The tile to the left, taken in the row of the sprite's y.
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
            // Slides 2 pixels down unless the down-left tile blocks leftward or the tile below
            // blocks downward; in that case it tries 2 pixels up when the up-left tile allows
            // leftward and the tile above allows upward.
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
        int topRow = moverTop >> 4;
        int bottomRow = moverBottom >> 4;
        if(topRow == bottomRow)
        {
            return false;
        }
        if(my == topRow)
        {
            mx--;
            if(blocksLeft((byte)TileMap.tileAt(mx, my + 1)))
            {
                movable.moveX(leap);
                // Lifts the body so its bottom sits on the last pixel of row my; e.g. my 2 and
                // bottom 52 give 48 - 52 - 1 = -5, moving the bottom to 47.
                movable.moveY((my + 1 << 4) - moverBottom - 1);
                collideWithAll(movable, (byte)0, 2, true);

                return momentum;
            }
        } else
        {
            mx--;
            if(blocksLeft((byte)TileMap.tileAt(mx, my - 1)))
            {
                movable.moveX(leap);
                movable.moveY((my << 4) - moverTop + 1);
                collideWithAll(movable, (byte)1, 2, true);

                return momentum;
            }
        }
        return false;
    }

    /**
     * Vertical counterpart of alignX: 2 pixels down when the sprite's y exceeds the obstacle's,
     * otherwise up.
     */
    private static void alignY(Sprite movable, Sprite obstacle)
    {
        moverLeft = movable.getBodyLeft();
        moverTop = movable.getBodyTop();
        moverRight = movable.getBodyRight();
        moverBottom = movable.getBodyBottom();
        if(movable.y > obstacle.y)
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

    /**
     * Mirrors moveDown on the horizontal axis, with momentum true on each handled path.
     */
    private static boolean moveRight(Sprite movable, int travelDistance)
    {
        boolean momentum = true;
        int mx = moverRight >> 4;
        int my = movable.y >> 4;
        // Example: right edge 37 gives 48 - 37 - 1 = 10, so only steps above 10 test the tile to
        // the right.
        int leap = (mx + 1 << 4) - moverRight - 1;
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
            int topRow = moverTop >> 4;
            int bottomRow = moverBottom >> 4;
            if(topRow == bottomRow)
            {
                return false;
            }
            if(my == topRow)
            {
                mx++;
                if(blocksRight((byte)TileMap.tileAt(mx, my + 1)))
                {
                    movable.moveX(leap);
                    movable.moveY((my + 1 << 4) - moverBottom - 1);
                    collideWithAll(movable, (byte)0, 2, true);

                    return momentum;
                }
            } else
            {
                mx++;
                if(blocksRight((byte)TileMap.tileAt(mx, my - 1)))
                {
                    movable.moveX(leap);
                    movable.moveY((my << 4) - moverTop + 1);
                    collideWithAll(movable, (byte)1, 2, true);

                    return momentum;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * Codes 9 and above carry a tile event; the move methods pass them to
     * EventScript.triggerEvent.
     */
    private static boolean isSpecialTile(byte passability)
    {
        return passability >= 9;
    }

    /**
     * Codes 0 and -2; isBlocked reports them as blocked.
     */
    private static boolean isEmptyTile(byte passability)
    {
        return passability == 0 || passability == -2;
    }

    /**
     * Codes -2 and below; in rooms only these let a move reach the tile edge.
     */
    private static boolean isOutOfBounds(byte passability)
    {
        return passability <= -2;
    }

    /**
     * Across the four tables, 0 and -2 block every direction, codes 1 to 4 each block one (down,
     * right, up, left in that order), and 5 to 8 each block two: 5 down and right, 6 up and right,
     * 7 up and left, 8 down and left.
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
     * Holds the last type computed in collideWithAll or collide.
     */
    private static int interactType = 0;
    /**
     * Body box of the sprite being moved, filled by moveByDirection, pushEntity, overlapsSide,
     * alignX and alignY and read by the move methods; nested collideWithAll calls refill it.
     */
    private static int moverLeft = 0;
    private static int moverTop = 0;
    private static int moverRight = 0;
    private static int moverBottom = 0;
    /**
     * Body box of the last obstacle tested by pushEntity or overlapsSide.
     */
    private static int obstacleLeft = 0;
    private static int obstacleTop = 0;
    private static int obstacleRight = 0;
    private static int obstacleBottom = 0;
}
