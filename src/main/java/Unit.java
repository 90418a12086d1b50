/*
 * Models one piece on the game map: a city (kind 0), a field unit (kind 1), or an item that a city
 * builds (kind 3). Every numeric attribute lives in a short array indexed by stat number. Each
 * frame the game screen calls update, which promotes the action staged by setAction and then runs
 * a per-action state machine (moving, combat, improvements, roads, drops, fleeing, wandering,
 * dying). startTurn, healAtTurnEnd and applyTurnEffects advance the per-turn economy, growth,
 * production and work counters, and paint draws either the map sprite or the info overlay. Much of
 * the working state is shared with other units through GameScreen statics such as selectedUnit,
 * focusUnits, unitRect and bounds, so one call can overwrite what another just wrote.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit {
    /**
     * Action code for the dying sequence. Once a unit is in it, update no longer starts death
     * again, and the unit is removed when the death animation ends.
     */
    private static final int ACTION_DEATH       = 9;

    /**
     * Values for productionMode. ATTACH_PRODUCTION means production holds an item being built.
     * Positive modes change per-turn yields in applyTurnEffects and choose an icon frame in paint.
     */
    private static final int ATTACH_NONE            = -2;
    private static final int ATTACH_PRODUCTION      = -1;
    private static final int ATTACH_TOWER           = 1;
    private static final int ATTACH_MINE            = 2;

    /**
     * Values stored in stats[34]. Codes 3 and 4 are tested directly by isMarching and isGuarding.
     */
    private static final int UNITSTATE_DEFENSIVE = 0;
    private static final int UNITSTATE_ATTACKING = 1;
    private static final int UNITSTATE_RETREAT   = 2;
    private static final int UNITSTATE_IDLE      = 5;

    /**
     * Each row holds two neighbour direction codes for one wander heading. nextPathTile tries one
     * of the pair at random, then the other. Rows are picked with wanderIndex, which is drawn as
     * randomBetween(0, row count).
     */
    private static final int HEX_DIRECTIONS[][] = {
        {5, 0},
        {1, 0},
        {2, 3},
        {4, 3}
    };

    /**
     * action holds the current action and nextAction the staged one. setAction writes only the
     * staged fields, and update copies them into action at the start of the next call, so a change
     * made during a frame takes effect one update later.
     */
    int kind, action, nextAction;
    private int wanderIndex;
    /**
     * queuedAction and queuedStage hold the action to resume after a move and are -1 when nothing
     * is queued; update applies them only when pendingTransition is set. progressLeft and
     * travelDist are the remaining and total time of the current lerp from start to end.
     */
    int queuedAction, queuedStage, actionStage, nextStage, type, progressLeft, travelDist, facing;
    /**
     * mapX and mapY are the grid cell. startX, startY, endX and endY are the screen points the
     * current lerp runs between.
     */
    int mapY, mapX, endX, endY, startX, startY;
    /**
     * X coordinate at which the second leg of the drop sequence (action 14) ends. It is computed
     * in stage 0 and used in stage 2.
     */
    private int landingX;
    /**
     * targetX/targetY and destX/destY are the road-building waypoint and final endpoint; -1 means
     * unset, and needsPathing treats a destY other than -1 as pending work.
     */
    int screenX, screenY, targetY, targetX, destY, destX, roadLevel;
    /**
     * Set when a step of a state machine finishes, so the next update swaps in queuedAction and
     * queuedStage.
     */
    private boolean pendingTransition;
    /**
     * Set on the defender when it is attacked while in action 5. resolveAttack then cuts the
     * damage it takes to 70%.
     */
    private boolean braced;
    /**
     * Movement points for this turn. startTurn resets cities to 100 and units to stats[32]. A
     * value of 0 or below ends stepping.
     */
    int movesLeft;
    Unit production;
    /**
     * -1 means the item has not started, so getProductionLeft falls back to the full cost.
     */
    int productionLeft = -1;
    int productionMode;
    /**
     * partner is the combat opponent or capture target. mountedOn links a garrisoned unit and its
     * city in both directions; tryMountOn sets both sides and update clears both.
     */
    Unit partner, mountedOn;
    /**
     * Queue of Tile steps with the next step at index 0. tryFollowPath removes from the front.
     */
    ObjectList path;
    TileMapView sprite;
    Tile targetTile;
    /**
     * Remaining turns of road work in road stage 2. startTurn decrements it, and road stage 2
     * writes the road when it reaches 0.
     */
    int charges;
    /**
     * Counts plays of the work hint sound. hintAndSound plays while the count is 3 or less, so at
     * most four times.
     */
    int hintCount;
    boolean marked, hidden, engaged, iconVisible, confirmed, attackable, attackedThisTurn, redrawPending;
    /**
     * Name shown in the city overlay, prefixed with "*" for a capital. It is built by setCapital.
     */
    private String label;
    int tickCount;
    public boolean arrived;
    int lastTargetId = -1;
    /**
     * Last values turned into text, so paint rebuilds valueText and statText only when the numbers
     * change.
     */
    private int shownValue = 0;
    private int shownStat = 0;
    private String valueText, statText, pathText;
    /**
     * 57 attribute slots, filled by activate, by copy, or by whoever built the template.
     */
    public short stats[];
    /**
     * Per-type state bytes for cities. hasBuilding tests for 2, hasGrantedFlag for 1, isEffectOn
     * for 1 and isFlagSet for 3.
     */
    byte unitFlags[], buildingFlags[];
    /**
     * When set, applyTurnEffects recomputes stats[16] from this city's size and the leader's size.
     */
    Unit leader;
    public int currentAnimation, animationLoops;
    /**
     * scanFrom and scanSkip record the sprite frame and frame id before sprite.advance, so
     * findShotFrame can tell whether a new frame was reached this tick. hitTimer counts
     * milliseconds between a city's shots in combat stage 4.
     */
    private int scanFrom, scanSkip, hitTimer;
    int hitsDone;
    /**
     * Shared by all units. Once the auto-run branch of update sets it, that branch is skipped for
     * every unit until the lock is cleared.
     */
    public static boolean globalMoveLock;
    /**
     * Set when a move starts so that the first finished step does not snap the screen position to
     * an endX/endY left over from an earlier move.
     */
    private boolean skipFirstStep = false;

    public final int getStat(int index) {
        return stats[index];
    }

    public final void setStat(int index, int value) {
        // The cast to short wraps any value outside the short range.
        stats[index] = (short)value;
    }

    public final void addStat(int index, int amount) {
        // Compound assignment narrows to short implicitly, so large sums wrap as well.
        stats[index] += amount;
    }

    public final void addStatPercent(int index, int percent) {
        // Integer division truncates toward zero. For example, 45 with 10 percent adds 450/100 =
        // 4, giving 49; a negative percent lowers the stat.
        stats[index] += (stats[index] * percent) / 100;
    }

    /**
     * Stats start zeroed. path and sprite stay null until activate, so activate must run before
     * the unit is updated or painted. The screen position is derived from the grid cell.
     */
    public Unit(int unitType, int x, int y, int unitKind) {
        stats = new short[57];
        type = unitType;
        screenX = GameScreen.cellPixelX(x, y);
        screenY = GameScreen.rowPixelY(x);
        mapY = y;
        mapX = x;
        // -1 marks both the road waypoint and the road endpoint as unset.
        targetX = targetY = destX = destY = -1;
        hidden = false;
        kind = unitKind;
        // Only stages idle. It becomes the current action on the first update.
        setAction(0, 0);
        queuedAction = queuedStage = -1;
        pendingTransition = false;
        leader = null;
        productionMode = ATTACH_NONE;
    }

    /**
     * Builds a fresh unit through the constructor and copies only the stats array. Flags, path,
     * sprite and production start empty, so callers activate the copy or use it as a production
     * item, as setProduction does.
     */
    public final Unit copy() {
        Unit duplicate = new Unit(type, mapX, mapY, kind);
        System.arraycopy(stats, 0, duplicate.stats, 0, stats.length);
        return duplicate;
    }

    /**
     * Creates the path list and, for non-cities, the sprite, then binds the sprite sheet indexed
     * by type. With fullSetup it also initialises the city economy or the unit's facing and moves,
     * and resynchronises the screen position from mapX/mapY, so the grid position must be set
     * first.
     */
    public final void activate(boolean fullSetup) {
        if (isCity()) {
            // Runs before the sheet lookup in paint, because the city type depends on the era.
            updateCityType();
            path = new ObjectList(1);
        } else {
            if (sprite == null) {
                sprite = new TileMapView();
            }
            sprite.setSpriteSheet(GameScreen.mapSprites[type]);
            path = new ObjectList();
        }
        if (fullSetup) {
            if (isCity()) {
                // Resets stats[27] to 0. Later, getExpansionThreshold indexes with stats[27]-7 and
                // applyTurnEffects adds stats[1]-stats[27] as spare production.
                setStat(27, 0);
                GameScreen.assignTerrainRegion(mapX, mapY, 1, this);
                GameScreen.setTileFlag(mapX, mapY, 2);
                // Arrays are allocated only when missing, so a city that already has flags keeps
                // them and its initial buildings are not added again.
                if (unitFlags == null) {
                    unitFlags = new byte[24];
                }
                if (buildingFlags == null) {
                    buildingFlags = new byte[26];
                    // Each initial building is marked built (state 2) and its template bonuses are
                    // added to this city's stats.
                    for (int i = 0; i < GameScreen.initialCityFlags.length; i++) {
                        short building = GameScreen.initialCityFlags[i];
                        setFlag(building, 2);
                        addGuardBonus(building);
                    }
                }
                // A size of 0 is replaced with the default size for new cities.
                if (stats[1] == 0) {
                    setStat(1, GameScreen.newCitySize);
                }
                setStat(26, 0);
                setStat(24, 0);
                // The growth target comes from the current size, so it must follow the size fix-up
                // above.
                setStat(25, getFoodToGrow());
                Tile tile;
                // A base tile under the city is swapped for its replacement. Otherwise a resource
                // tile is swapped only when pickRandomTarget returns a tile.
                if ((tile = GameScreen.getTile(mapX, mapY)).isBase()) {
                    Tile replacement = GameScreen.pickReplacement(tile);
                    GameScreen.placeTile(mapX, mapY, replacement);
                } else {
                    Tile replacement;
                    if (GameScreen.hasResource(tile, false) && (replacement = GameScreen.pickRandomTarget(tile, false)) != null) {
                        GameScreen.placeTile(mapX, mapY, replacement);
                    }
                }
                // This local shadows the roadLevel field. The field keeps its own value.
                int roadLevel = 0;
                // When technology 38 is known to this side, the city tile gets road level 1,
                // otherwise 0.
                if (GameScreen.isTechKnown(38, GameScreen.isPlayerUnit(this))) {
                    roadLevel = 1;
                }
                GameScreen.setRoadLevel(mapX, mapY, roadLevel, stats[0]);
                // newTurn true also adds the food surplus to stats[24] and can grow or starve the
                // city right away.
                applyTurnEffects(true);
                movesLeft = 100;
            } else {
                // Random facing. It is added to animation bases, giving one of six directional
                // animations.
                facing = GameUtil.randomBetween(0, 6);
                if (isIdle()) {
                    setAnimation(0, -1);
                } else {
                    // With a base stats[36] of 0 this selects animations 6..11, the range
                    // isMovingFrame treats as moving.
                    setAnimation(stats[36] + 6 + facing, -1);
                }
                // Unlock 3 raises both attack stats of the player's attackers by 10%, for example
                // 20 to 22.
                if (canAttack() && GameScreen.isPlayerUnit(this) && GameScreen.isUnlocked(3)) {
                    addStatPercent(12, 10);
                    addStatPercent(31, 10);
                }
                movesLeft = stats[32];
                // Owner 12 gets 20 extra points for this activation only. Owner 14 when marching
                // raises stats[32] itself by 10, so later turns keep the bonus.
                if (stats[0] == 12) {
                    movesLeft += 20;
                } else if (stats[0] == 14 && isMarching()) {
                    addStat(32, 10);
                    movesLeft = stats[32];
                }
            }
            screenX = GameScreen.cellPixelX(mapX, mapY);
            screenY = GameScreen.rowPixelY(mapX);
            redrawPending = false;
        }
    }

    /**
     * True for animations 6..11 inclusive.
     */
    private static boolean isMovingFrame(int animation) {
        if (animation < 6 || animation > 11) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * When the animation moves into or out of the moving range, the tile is marked dirty so the
     * map redraws it. This is skipped for the selected unit, cities, idle or icon-shown or mounted
     * units, and units still mid-move with path and moves left.
     */
    private void setAnimation(int animation, int loops) {
        if (sprite != null) {
            if (animation != currentAnimation && (isMovingFrame(animation) || isMovingFrame(currentAnimation)) && GameScreen.selectedUnit != this && !isCity() && !isIdle() && !iconVisible && mountedOn == null && (action != 1 || path.size <= 0 || movesLeft <= 0)) {
                GameScreen.markTileDirty(mapX, mapY);
            }
            currentAnimation = animation;
            animationLoops = loops;
            sprite.play(animation, loops);
        }
    }

    /**
     * Restarts the stored animation with its stored loop count, for example after the sprite was
     * rebound.
     */
    public final void refreshAnimation() {
        if (sprite != null) {
            sprite.play(currentAnimation, animationLoops);
        }
    }

    /**
     * Takes the era of the city's side, then moves it across threshold 3 to match GameScreen.era.
     * With era 4 and enemyEra 2, an enemy city uses 3 and gets type 27. With era 2 and enemyEra 5
     * it uses 1 and gets type 25.
     */
    public final void updateCityType() {
        int era = GameScreen.isPlayerUnit(this) ? GameScreen.era : GameScreen.enemyEra;
        if (GameScreen.era >= 3 && era < 3) {
            era = 3;
        } else if (GameScreen.era < 3 && era >= 3) {
            era = 1;
        }
        if (era < 3) {
            type = 25;
        } else {
            type = 27;
        }
    }

    /**
     * Collects cells within radius 2 and keeps only those whose city is this one. i advances only
     * on a kept cell, because removeAt shifts the next element into slot i.
     */
    public final void collectOwnedTiles(ObjectList tiles) {
        GameScreen.collectTiles(mapX, mapY, tiles, 2, true);
        int i = 0;
        while (i < tiles.size) {
            if (((Tile)tiles.elements[i]).city == this) {
                i++;
                continue;
            }
            tiles.removeAt(i);
        }
    }

    /**
     * Draws the city sprite for cities only. A unit in or entering action 10 is drawn only while
     * hidden.
     */
    public final void drawEffect(int x, int y) {
        if (action == 10 || nextAction == 10) {
            if (!hidden) {
                return;
            }
        }
        // getSizeFrame picks a frame from the city size.
        if (kind == 0) {
            GameScreen.drawSprite(null, GameScreen.mapSprites[type], getSizeFrame(), x, y, 0);
        }
    }

    /**
     * Called in two passes. With overlay true it draws info layouts (20 for cities, 46 for units,
     * 21 for health bars); with overlay false it draws the sprites and selection effects.
     */
    public final void paint(Graphics g, boolean overlay) {
        // Units that are garrisoned, or becoming garrisoned, are drawn only when selected.
        if ((action == 10 || nextAction == 10) && GameScreen.selectedUnit != this) {
            return;
        }
        // Idle units are drawn even when their cell is off screen.
        if (!GameScreen.isCellOnScreen(mapX, mapY) && !isIdle()) {
            return;
        }
        int x = GameScreen.toLocalX(screenX);
        int y = GameScreen.toLocalY(screenY);
        if (overlay) {
            if (isCity()) {
                int defense = getDefense(false);
                // Rebuilds the strings only when the numbers change, to avoid building new strings
                // every frame.
                if (shownValue != defense) {
                    shownValue = defense;
                    valueText = String.valueOf(shownValue);
                }
                if (shownStat != stats[1]) {
                    shownStat = stats[1];
                    statText = String.valueOf(shownStat);
                }
                GameBase.setText(20, 2, label);
                GameBase.setText(20, 8, statText);
                GameBase.setText(20, 10, valueText);
                GameBase.setFrame(20, 9, 1);
                // Frames 0 and 6 mark the local player's cities; other owners get frames 8 and 9.
                if (stats[0] == GameScreen.playerId) {
                    GameBase.setFrame(20, 0, 0);
                    GameBase.setFrame(20, 14, 6);
                } else {
                    GameBase.setFrame(20, 0, 8);
                    GameBase.setFrame(20, 14, 9);
                }
                if (GameScreen.isPlayerUnit(this)) {
                    GameBase.setVisible(20, 4, true);
                    GameBase.setVisible(20, 5, true);
                    boolean producing = production != null;
                    // The production icon and the turn count are hidden when nothing is being
                    // built, or when getProductionTurns is 100 or more.
                    GameBase.setVisible(20, 14, producing);
                    GameBase.setVisible(20, 17, producing);
                    if (producing) {
                        int turnsLeft = GameScreen.getProductionTurns(this);
                        GameBase.setText(20, 17, String.valueOf(turnsLeft));
                        GameBase.setVisible(20, 17, turnsLeft < 100);
                        GameBase.setVisible(20, 14, turnsLeft < 100);
                    }
                    GameBase.loadElement(20, 4);
                    int barWidth = GameBase.width;
                    int foodPercent;
                    // Fills the food bar. For example, needed 20 and progress 5 give foodPercent
                    // 100 - 15*100/20 = 25, so the rest element is drawn at 75% of the bar width.
                    // Negative progress shows an empty bar.
                    short progress = stats[24];
                    if (progress < 0) {
                        foodPercent = 0;
                    } else {
                        short needed = stats[25];
                        foodPercent = 100 - ((needed - progress) * 100) / needed;
                    }
                    int restWidth;
                    if ((restWidth = barWidth * (100 - foodPercent) / 100) > barWidth) {
                        restWidth = barWidth;
                    }
                    GameBase.setWidth(20, 5, restWidth);
                } else {
                    GameBase.setVisible(20, 4, false);
                    GameBase.setVisible(20, 5, false);
                    GameBase.setVisible(20, 14, false);
                    GameBase.setVisible(20, 17, false);
                }
                // A garrisoned city shows the occupant's owner palette and a frame of twice its
                // type.
                boolean garrisoned = mountedOn != null;
                GameBase.setVisible(20, 11, garrisoned);
                GameBase.setVisible(20, 12, garrisoned);
                if (garrisoned) {
                    GameBase.setPalette(20, 11, mountedOn.stats[0]);
                    GameBase.setFrame(20, 11, mountedOn.stats[4] << 1);
                }
                boolean showAttack;
                // The attack marker shows only for the local player's attackable cities that are
                // not selected, during the local player's turn. Frame 1 is used when the game has
                // ended on this focus unit.
                if (showAttack = attackable && GameScreen.selectedUnit != this && GameScreen.isPlayerUnit(this) && GameScreen.turnPlayerId == GameScreen.playerId) {
                    GameBase.setFrame(20, 7, GameScreen.gameEnded && GameScreen.focusUnit == this ? 1 : 0);
                }
                GameBase.setVisible(20, 7, showAttack);
                if (GameScreen.isPlayerUnit(this)) {
                    // Draws a green progress ring that starts at 90 degrees and sweeps by
                    // -(percent*360)/100. For example, 25% done gives an arc of -90. The icon uses
                    // sheet 11 for units, 10 for kind-3 items, and 0 otherwise.
                    if (productionMode == ATTACH_PRODUCTION) {
                        int iconSheet = 0;
                        if (production.kind == 1) {
                            iconSheet = 11;
                        } else if (production.kind == 3) {
                            iconSheet = 10;
                        }
                        short carriedType = production.stats[4];
                        int donePercent = getProductionPercent();
                        GameBase.loadElement(20, 13);
                        GameBase.color = 0xff00ff00;
                        GameBase.arcStart = 90;
                        GameBase.arcAngle = -(donePercent * 360) / 100;
                        GameBase.visible = true;
                        GameBase.storeElement(20, 13);
                        GameBase.loadElement(20, 15);
                        GameBase.resourceIndex = iconSheet;
                        GameBase.frame = carriedType;
                        GameBase.visible = true;
                        GameBase.storeElement(20, 15);
                    } else if (productionMode == ATTACH_NONE) {
                        GameBase.setVisible(20, 13, false);
                        GameBase.setVisible(20, 15, false);
                    } else {
                        // Other modes hide the ring and show sheet 11 frame mode+24, for example
                        // frame 26 for ATTACH_MINE.
                        int modeFrame = productionMode + 25 - 1;
                        GameBase.setVisible(20, 13, false);
                        GameBase.loadElement(20, 15);
                        GameBase.resourceIndex = 11;
                        GameBase.frame = modeFrame;
                        GameBase.visible = true;
                        GameBase.storeElement(20, 15);
                    }
                } else {
                    // Other sides' cities show an icon from sheet 14 indexed by owner.
                    GameBase.setVisible(20, 13, false);
                    GameBase.loadElement(20, 15);
                    GameBase.resourceIndex = 14;
                    GameBase.frame = stats[0];
                    GameBase.visible = true;
                    GameBase.storeElement(20, 15);
                }
                // The city layout is skipped while another player's turn runs or while pending
                // flag 35 is set.
                if (!GameScreen.isOtherPlayersTurn() && !GameScreen.isPending(35)) {
                    GameBase.drawLayout(g, 20, x, y);
                }
            } else if (kind == 1 && action != 10) {
                int turns;
                short owner = stats[0];
                // Badge frame is twice the type, plus one while in action 5.
                int badgeFrame = stats[4] << 1;
                if (action == 5) {
                    badgeFrame++;
                }
                // Shows improvement turns in action 11, remaining road charges in road stage 2,
                // the cleaning counter in action 13, and otherwise the turns the queued path
                // needs.
                if (action == 11 && targetTile != null) {
                    turns = GameUtil.max(targetTile.workTurns, 0);
                } else if (action == 12 && actionStage == 2) {
                    turns = GameUtil.max(charges, 0);
                } else if (action == 13 && targetTile != null) {
                    turns = targetTile.spriteId;
                } else {
                    int pathTurns;
                    if (path.size == 0) {
                        pathTurns = 0;
                    } else {
                        // counts how many turns the queued path takes
                        Tile first = (Tile)path.elements[0];
                        // Walks the remaining costs against this turn's points, then full turns of
                        // stats[32]. For example, movesLeft 3, stats[32] 3 and four steps of cost
                        // 1: the cost sum reaches 3 at the third step, leaving 0, so one extra
                        // turn is counted and the result is 1.
                        int cost = first.moveCost;
                        // With no points left this turn, the count starts at one turn.
                        pathTurns = movesLeft > 0 ? 0 : 1;
                        for (int step = 0; step < path.size - 1; step++) {
                            if ((pathTurns == 0 ? movesLeft : stats[32]) - cost <= 0) {
                                cost = 0;
                                pathTurns++;
                            }
                            cost += ((Tile)path.elements[step + 1]).moveCost;
                        }
                    }
                    turns = GameUtil.max(pathTurns, 0);
                }
                boolean showTurns;
                // When the local player's unit has a positive count, the badge switches to frame
                // 53 (defensive), 52 or 54 (action 5).
                if (showTurns = turns > 0 && GameScreen.isPlayerUnit(this)) {
                    badgeFrame = isDefensive() ? 53 : 52;
                    if (action == 5) {
                        badgeFrame = 54;
                    }
                }
                GameBase.loadElement(46, 0);
                GameBase.frame = badgeFrame;
                GameBase.palette = owner;
                GameBase.storeElement(46, 0);
                GameBase.setFrame(46, 2, 37 + getLevelIndex());
                GameBase.setVisible(46, 1, showTurns);
                // When turns is 0 the old text is kept, but its element is hidden because
                // showTurns is false.
                if (turns != 0) {
                    pathText = String.valueOf(turns);
                }
                GameBase.setText(46, 1, pathText);
                GameBase.setVisible(46, 3, marked);
                GameBase.drawLayout(g, 46, x, y);
            }
            // Health bar: skipped for units on hidden tiles, at full health, or dying.
            Tile tile = GameScreen.getTile(mapX, mapY);
            if (tile.hidden && !isCity()) {
                return;
            }
            short hp = stats[8];
            short maxHp = stats[9];
            if (hp == maxHp || action == ACTION_DEATH) {
                return;
            }
            GameBase.loadElement(21, 1);
            int fullWidth = GameBase.width;
            GameBase.loadElement(21, 4);
            GameBase.color = GameScreen.isPlayerUnit(this) ? 0xff00ff00 : 0xffff0000;
            // Width is proportional with a minimum of 1. For example, full width 30 at 3 of 10 hp
            // gives 9; 1 of 40 hp would compute 0 and is bumped to 1.
            if ((GameBase.width = (fullWidth * hp) / maxHp) == 0) {
                GameBase.width++;
            }
            GameBase.storeElement(21, 4);
            GameBase.drawLayout(g, 21, x, y);
        } else {
            // Sprite pass: for the selected unit, effect slots 2 and 4 are drawn under the sprite,
            // and slot 3 is drawn on top after the clip is restored.
            if (GameScreen.selectedUnit == this) {
                GameScreen.uiSprites[15].setPalette(kind == 0 ? 2 : 0);
                GameScreen.effectSlots[2].setOrigin(x, y);
                GameScreen.effectSlots[2].draw();
                GameScreen.effectSlots[4].setOrigin(x, y);
                GameScreen.effectSlots[4].draw();
            }
            // The ring icon marks a unit whose icon is visible, unless it is a mounted field unit.
            if (iconVisible && (mountedOn == null || kind != 1)) {
                GameScreen.uiSprites[15].setPalette(1);
                GameScreen.uiSprites[15].drawFrame(g, 0, x, y, 0);
            }
            if (kind == 0) {
                // A city sprite is drawn only when selected, when its icon shows and no unit is
                // mounted, or on screen 14. Otherwise drawEffect handles it.
                if (GameScreen.selectedUnit == this || iconVisible && mountedOn == null || GameScreen.currentScreen == 14) {
                    GameScreen.mapSprites[type].drawFrame(GameUtil.graphics, getSizeFrame(), x, y, 0);
                }
            } else if (kind == 1) {
                // Moving animations (6..11) are drawn here only for the selected unit or a
                // visible-icon unmounted one. Other moving frames are left to drawMovingEffect.
                if (currentAnimation < 6 || currentAnimation > 11 || GameScreen.selectedUnit == this || iconVisible && mountedOn == null) {
                    sprite.setOrigin(x, y);
                    sprite.draw();
                }
                if (isSiege()) {
                    GameScreen.siegeAnimation.setOrigin(x, y);
                    GameScreen.siegeAnimation.draw();
                }
            }
            if (GameScreen.selectedUnit == this) {
                GameUtil.restoreClip(g);
                GameScreen.uiSprites[15].setPalette(kind == 0 ? 2 : 0);
                GameScreen.effectSlots[3].setOrigin(x, y);
                GameScreen.effectSlots[3].draw();
            }
        }
    }

    /**
     * Draws the current frame of a moving field unit at the given point, covering the moving case
     * that paint skips for units that are neither selected, showing their icon, idle nor mounted.
     */
    public final void drawMovingEffect(int x, int y) {
        if (kind != 1 || isIdle() || GameScreen.selectedUnit == this || iconVisible || mountedOn != null || currentAnimation < 6 || currentAnimation > 11) {
            return;
        } else {
            GameScreen.drawSprite(null, GameScreen.mapSprites[type], sprite.getSpriteFrame(), x, y, GameScreen.mapSprites[type].getAnimFrameTransform(sprite.getAnimation(), 0));
            return;
        }
    }

    /**
     * Size below 6 gives frame 0, 6..10 gives 1, and 11 or more gives 2.
     */
    private int getSizeFrame() {
        short size;
        if ((size = stats[1]) < 6) {
            return 0;
        }
        if (size < 11) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * The stats[11] flag separates units that can fight from non-combat units. Pathing,
     * garrisoning and combat all test it.
     */
    public final boolean canAttack() {
        if (stats[11] == 1) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isDefensive() {
        if (stats[34] == UNITSTATE_DEFENSIVE) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isAttacking() {
        if (stats[34] == UNITSTATE_ATTACKING) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isRetreating() {
        if (stats[34] == UNITSTATE_RETREAT) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isMarching() {
        if (stats[34] == 3) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isGuarding() {
        if (stats[34] == 4) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isIdle() {
        if (stats[34] == UNITSTATE_IDLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Health times the attack stat. Guarding, retreating or idle units use stats[31] instead of
     * stats[12]. For example, hp 10 and attack 3 give 30.
     */
    public final int getAttackPower() {
        int attack;
        if (!isGuarding() && !isRetreating() && !isIdle()) {
            attack = stats[12];
        } else {
            attack = stats[31];
        }
        return stats[8] * attack;
    }

    /**
     * Sums base + flat bonus + garrison + base*percent/100. For example, base 10, bonus 2, no
     * garrison and 25% give 10+2+0+2 = 14, and a player city with unlock 7 then adds 30%, giving
     * 18.
     */
    public final int getDefense(boolean defending) {
        int terrain = 0;
        int bonus = 0;
        int garrison = 0;
        short base;
        if (!isRetreating() && !isGuarding() && !isIdle()) {
            base = stats[12];
        } else {
            base = stats[31];
        }
        // When not defending, the base becomes stats[12] whatever the stance is, and stats[40]
        // joins the flat bonus.
        if (!defending) {
            base = stats[12];
            bonus += stats[40];
        }
        if (isCity()) {
            if (mountedOn != null) {
                garrison = mountedOn.stats[12] / 4;
            }
            int side = GameScreen.isPlayerUnit(this) ? 0 : 1;
            // Cities add a quarter of their size plus the era defence scaled by their side's
            // percentage.
            bonus = bonus + stats[1] / 4 + (GameScreen.cityDefenceByEra[GameScreen.era] * GameScreen.cityDefencePercent[side]) / 100;
        }
        short tech;
        if ((tech = stats[39]) != -1 && GameScreen.isTechKnown(tech, GameScreen.isPlayerUnit(this))) {
            bonus++;
        }
        // Terrain counts unless the unit is engaged in an attack. Cities always get it.
        if (!engaged || isCity()) {
            Tile tile = GameScreen.getTile(mapX, mapY);
            terrain = tile == null ? 0 : tile.defenceBonus;
        }
        // The odd entries of veteranLevels give the percentage bonus of each level.
        int percent = terrain + GameScreen.veteranLevels[(getLevelIndex() << 1) + 1];
        // Under governments 3 and 4 the player's field units lose 30 percentage points.
        if (GameScreen.isPlayerUnit(this) && !isCity() && (GameScreen.government == 3 || GameScreen.government == 4)) {
            percent -= 30;
        }
        short owner = stats[0];
        short unitType;
        if (GameScreen.matchesRace((unitType = stats[4]), owner)) {
            percent += GameScreen.getRaceValue(unitType, owner);
        }
        int defense = base + bonus + garrison + (base * percent) / 100;
        if (GameScreen.isPlayerUnit(this) && isCity() && GameScreen.isUnlocked(7)) {
            defense += (defense * 30) / 100;
        }
        return defense;
    }

    public final int getOwner() {
        return stats[0];
    }

    /**
     * veteranLevels holds (xp threshold, percent) pairs and is scanned from the highest pair down.
     * Owner 5 counts 25% more xp. For example, xp 8 with thresholds 0, 5, 10 returns level 1.
     */
    public final int getLevelIndex() {
        int xp = stats[38];
        if (stats[0] == 5) {
            xp += xp / 4;
        }
        for (int j = GameScreen.veteranLevels.length - 2; j >= 0; j -= 2) {
            if (xp >= GameScreen.veteranLevels[j]) {
                return j >> 1;
            }
        }

        return 0;
    }

    /**
     * A surviving unit gains 2 if the other also lived, or 3 if it died. A surviving other gains 1
     * after a ranged exchange, 2 if unit lived, and 3 if unit died.
     */
    private static void awardExperience(Unit unit, Unit other, boolean ranged) {
        if (unit.stats[8] > 0) {
            if (other.stats[8] > 0) {
                unit.gainExperience(2);
            } else {
                unit.gainExperience(3);
            }
        }
        if (other.stats[8] > 0) {
            if (ranged) {
                other.gainExperience(1);
                return;
            }
            if (unit.stats[8] > 0) {
                other.gainExperience(2);
                return;
            }
            other.gainExperience(3);
        }
    }

    /**
     * Sets xp to the next level's threshold, so each call lifts the unit exactly one level.
     */
    private void raiseLevel(int i) {
        int next = getLevelIndex() + 1;
        setStat(38, GameScreen.veteranLevels[next << 1]);
    }

    /**
     * Cities and owner 4 gain nothing. Gains stop once the level reaches the pair count minus 2.
     * On a level-up the player is notified and a wounded unit heals fully, because addHealth
     * clamps to the maximum.
     */
    private void gainExperience(int amount) {
        if (!isCity() && stats[0] != 4) {
            int level = getLevelIndex();
            if (level >= (GameScreen.veteranLevels.length >> 1) - 2) {
                return;
            }
            addStat(38, amount);
            if (getLevelIndex() > level) {
                if (GameScreen.isPlayerUnit(this)) {
                    GameScreen.showUnitEvent(7, this);
                }
                short maxHp = stats[9];
                if (stats[8] < maxHp) {
                    addHealth(maxHp);
                }
            }
        }
    }

    /**
     * Per-frame driver. It settles staged and queued actions, runs the player auto-run branch,
     * advances the sprite, starts death at zero health, then dispatches on action and actionStage.
     */
    public final void update(int delta) {
        // Leaving garrison (action 10) breaks the link on both sides.
        if (nextAction != action && action == 10) {
            if (mountedOn != null) {
                mountedOn.mountedOn = null;
            }
            mountedOn = null;
        }
        // A finished step swaps in the queued action and stage, overriding whatever setAction
        // staged this frame.
        if (pendingTransition) {
            pendingTransition = false;
            if (queuedAction != -1) {
                nextAction = queuedAction;
                queuedAction = -1;
                if (queuedStage != -1) {
                    nextStage = queuedStage;
                    queuedStage = -1;
                }
            }
        }
        if (nextAction != action || actionStage != nextStage) {
            action = nextAction;
            actionStage = nextStage;
        }
        // A confirmed player unit with moves left on its own turn and no pending path work runs a
        // command (type 1 only), then sets the lock and returns without further processing this
        // frame.
        if (!globalMoveLock && confirmed && movesLeft > 0 && GameScreen.isPlayerUnit(this) && GameScreen.turnPlayerId == stats[0] && !needsPathing()) {
            if (movesLeft > 0 && kind == 1) {
                switch (stats[4]) {
                case 1:
                    GameScreen.currentUnit = this;
                    GameScreen.showTurnIndicator(stats[0]);
                    int value = GameScreen.getTableValue(1);
                    GameScreen.runCommand(1, value);
                    GameScreen.currentUnit = null;
                    break;
                }
            }
            globalMoveLock = true;
            return;
        }
        // The frame is recorded before advancing, so findShotFrame can detect a frame change
        // within this tick.
        if (sprite != null) {
            scanFrom = sprite.getFrame();
            scanSkip = sprite.getSpriteFrame();
            sprite.advance(delta);
        }
        // Zero health starts the death animation once. Cities are not given a death action here. A
        // partner still fighting this unit is stopped.
        if (action != ACTION_DEATH && stats[8] <= 0) {
            GameScreen.refreshAllUnits();
            if (!isCity()) {
                setAnimation(stats[36] + 18 + facing, 1);
                clearPath();
                setAction(ACTION_DEATH, 0);
                if (partner != null && partner.isInCombat()) {
                    partner.stopMoving();
                }
            }
        }
        // The screen position is re-derived from the grid every frame. Actions that lerp overwrite
        // it below.
        screenX = GameScreen.cellPixelX(mapX, mapY);
        screenY = GameScreen.rowPixelY(mapX);
        switch (action) {
        case 0:
            return;

        case 1:
            advance(delta);
            return;

        case 3:
            return;

        case 4:
            // Action 4 spends the rest of the turn in a single frame, then returns to idle.
            movesLeft = 0;
            GameScreen.postEvent(20);
            setAction(0, 0);
            return;

        case 6:
            return;

        case 7: {
            switch (actionStage) {
            case 0:
                // Stage 0 checks the target: at war, alive, within range stats[10], and either a
                // city or a unit not standing in one. Otherwise the attack is dropped.
                if (partner != null && !partner.isInCombat() && engaged) {
                    if (GameScreen.isAtWar(stats[0], partner.stats[0]) && partner.stats[8] > 0 && GameScreen.unitDistance(this, partner) <= stats[10] && (partner.isCity() || !GameScreen.hasCity(partner.mapX, partner.mapY))) {
                        // A defender in action 5 is marked braced, which cuts its damage taken in
                        // resolveAttack.
                        partner.braced = partner.action == 5;
                        if (GameScreen.isPlayerUnit(partner) && GameScreen.pendingTarget == null) {
                            GameScreen.pendingTarget = partner;
                            GameScreen.scrollToUnit(partner, false);
                        }
                        // Attacking or marching units go into a melee exchange. Retreating or
                        // guarding ones use the ranged path below. Other stances break out and
                        // stay in stage 0.
                        if (!isRetreating() && !isGuarding()) {
                            if (!isAttacking() && !isMarching()) {
                                break;
                            }
                            facePartner();
                            setAction(7, 2);
                            // Marching costs 10 points, while other stances spend everything. For
                            // example, a marching unit with 25 is left with 15. The result is
                            // clamped at 0.
                            movesLeft -= isMarching() ? 10 : movesLeft;
                            movesLeft = GameUtil.max(0, movesLeft);
                            attackedThisTurn = true;
                            // A city answers with its shooting stage 4.
                            if (partner.isCity()) {
                                partner.setAction(7, 4);
                                partner.partner = this;
                                return;
                            }
                            partner.engaged = false;
                            // A retreating or guarding defender answers with ranged stage 1. An
                            // attacking or marching one answers with melee stage 2. Other stances
                            // keep their current action.
                            if (!partner.isRetreating() && !partner.isGuarding()) {
                                if (partner.isAttacking() || partner.isMarching()) {
                                    partner.setAction(7, 2);
                                }
                            } else {
                                partner.setAction(7, 1);
                            }
                            partner.partner = this;
                            if (partner.canAttack()) {
                                partner.facePartner();
                                return;
                            }
                            break;
                        }
                        // Ranged attack: the attacker uses stage 4 if it is a city, else stage 1,
                        // and the target waits in stage 3 until the attacker is done.
                        setAction(7, isCity() ? 4 : 1);
                        hitsDone = 0;
                        facePartner();
                        partner.setAction(7, 3);
                        movesLeft = 0;
                        partner.partner = this;
                        partner.engaged = false;
                        attackedThisTurn = true;
                        if (GameScreen.isPlayerUnit(this)) {
                            GameScreen.hitUnits.add(partner);
                            return;
                        }
                        break;
                    }
                    stopMoving();
                    return;
                }
                if (partner == null) {
                    stopMoving();
                    return;
                }
                break;

            // Ranged stage 1 fires shots while the animation runs. When the animation ends, the
            // engaged attacker resolves a one-way hit and awards ranged experience.
            case 1:
                if (sprite != null) {
                    if (sprite.isDone()) {
                        if (engaged) {
                            if (GameScreen.pendingTarget == partner) {
                                GameScreen.pendingTarget = null;
                            }
                            resolveAttack(this, partner);
                            awardExperience(this, partner, true);
                        } else {
                            clearPath();
                        }
                        pendingTransition = true;
                        stopMoving();
                        return;
                    }
                    fireVolley();
                    return;
                }
                break;

            // Melee stage 2 fires shots during the animation if the unit has a projectile frame
            // (stats[13] != -1). When the animation ends, the engaged side resolves both strikes.
            case 2:
                if (sprite != null) {
                    if (sprite.isDone()) {
                        clash: {
                            if (engaged) {
                                if (GameScreen.pendingTarget == partner) {
                                    GameScreen.pendingTarget = null;
                                }
                                // Order matters: resolveAttack keeps a target at 1 hp when its
                                // attacker is already dead. A city therefore strikes first, so an
                                // attacker it kills cannot take it in the same exchange.
                                if (partner.isCity()) {
                                    resolveAttack(partner, this);
                                    resolveAttack(this, partner);
                                } else {
                                    resolveAttack(this, partner);
                                    resolveAttack(partner, this);
                                }
                                awardExperience(partner, this, false);
                                // If the defender survives and is still another owner's, the fight
                                // ends. Otherwise the attacker advances onto the tile.
                                if (!GameScreen.isSameOwner(partner, this) && partner.stats[8] > 0) {
                                    break clash;
                                }
                                // the defender is gone: move into its tile
                                boolean intoCity = partner.isCity();
                                clearPath();
                                setAnimation(stats[36] + 6 + facing, -1);
                                Tile tile = GameScreen.getTile(partner.mapX, partner.mapY);
                                path.add(tile);
                                // Adds one point so tryFollowPath sees moves left and can step in
                                // even though the attack spent them.
                                movesLeft++;
                                // If another unit defends the tile, the capture is retried through
                                // engage.
                                partner = tile.findDefensiveUnit();
                                if (partner == null) {
                                    if (path.size > 0) {
                                        setAction(1, 0);
                                        // advance(1) runs while actionStage still holds stage 2
                                        // from combat, so its stage-2 branch tries to step onto
                                        // the path at once. Entering a city waits for the next
                                        // update instead.
                                        if (!intoCity) {
                                            advance(1);
                                            return;
                                        }
                                    }
                                } else {
                                    engage();
                                }
                                return;
                            }
                            clearPath();
                        }
                        pendingTransition = true;
                        stopMoving();
                    } else if (stats[13] != -1) {
                        fireVolley();
                    }
                    if (findShotFrame() != -1) {
                        playAttackSound();
                        return;
                    }
                }
                break;

            // The target of a ranged attack waits here until its attacker leaves combat, then
            // stops and applies any queued action.
            case 3:
                if (partner != null && !partner.isInCombat()) {
                    pendingTransition = true;
                    clearPath();
                    stopMoving();
                    return;
                }
                break;

            // City shooting: three shots 50 ms apart, then an 800 ms pause before the result.
            // hitsDone runs 1 and 2 with timer 50, then 3 with timer 800.
            case 4:
                hitTimer -= delta;
                if (hitTimer <= 0 && hitsDone < 3) {
                    hitsDone++;
                    computeScreenRect(GameScreen.unitRect, screenX, screenY);
                    int jitterX = GameUtil.randomBetween(-10, 10);
                    int jitterY = GameUtil.randomBetween(-10, 10);
                    // The same random jitter is applied at both ends, so each shot runs parallel
                    // to the line between the two centres.
                    int fromX = GameScreen.unitRect[0] + GameScreen.unitRect[2] / 2 + jitterX;
                    int fromY = GameScreen.unitRect[1] + GameScreen.unitRect[3] / 2 + jitterY;
                    partner.computeScreenRect(GameScreen.unitRect, partner.screenX, partner.screenY);
                    int toX = GameScreen.unitRect[0] + GameScreen.unitRect[2] / 2 + jitterX;
                    int toY = GameScreen.unitRect[1] + GameScreen.unitRect[3] / 3 + jitterY;
                    MenuItem projectiles = GameScreen.mapSprites[17];
                    int shotFrame = -1;
                    // Projectile frame by the era of this city's side. Eras outside 0..6 leave it
                    // at -1.
                    switch (GameScreen.isPlayerUnit(this) ? GameScreen.era : GameScreen.enemyEra) {
                    case 0:
                    case 1:
                        shotFrame = 0;
                        break;

                    case 2:
                        shotFrame = 9;
                        break;

                    case 3:
                        shotFrame = 3;
                        break;

                    case 4:
                    case 5:
                    case 6:
                        shotFrame = 6;
                        break;
                    }
                    GameScreen.addProjectile(fromX, fromY, toX, toY, 400, projectiles, shotFrame);
                    hitTimer = 50;
                    if (hitsDone == 3) {
                        hitTimer = 800;
                        playAttackSound();
                    }
                }
                if (hitsDone == 3 && hitTimer < 0) {
                    // The engaged attacker resolves the hit. A city that is only answering fire
                    // waits until its partner leaves combat.
                    if (engaged) {
                        if (GameScreen.pendingTarget == partner) {
                            GameScreen.pendingTarget = null;
                        }
                        hitsDone = 0;
                        pendingTransition = true;
                        resolveAttack(this, partner);
                        awardExperience(this, partner, true);
                        stopMoving();
                        return;
                    }
                    if (!partner.isInCombat()) {
                        hitsDone = 0;
                        pendingTransition = true;
                        stopMoving();
                    }
                }
                break;

            // Capture: once the partner stands on this cell and the owners are at war, it changes
            // owner. A scout is replaced by a fresh type-1 unit with no moves; others are cleared
            // and lose their moves.
            case 5:
                if (partner != null && partner.mapX == mapX && partner.mapY == mapY) {
                    short owner = stats[0];
                    short partnerOwner = partner.stats[0];
                    if (!GameScreen.isAtWar(partnerOwner, owner)) {
                        clearPath();
                        stopMoving();
                        return;
                    }
                    if (GameScreen.isPlayerUnit(partner)) {
                        GameScreen.showUnitEvent(5, this);
                    } else {
                        GameScreen.postEvent(26);
                    }
                    GameScreen.postEvent(25);
                    partner.setStat(0, owner);
                    if (partner.isScout()) {
                        Unit captured = partner;
                        Unit replacement = GameScreen.findTemplate(1, 4, 1, true);
                        replacement.setStat(0, captured.stats[0]);
                        replacement.mapX = captured.mapX;
                        replacement.mapY = captured.mapY;
                        replacement.screenX = captured.screenX;
                        replacement.screenY = captured.screenY;
                        replacement.activate(true);
                        replacement.movesLeft = 0;
                        GameScreen.removeUnit(captured, false, false);
                        GameScreen.placeUnit(replacement);
                        GameScreen.postEvent(3);
                    } else {
                        partner.clearTargetsAndIdle();
                        partner.movesLeft = 0;
                    }
                    if (GameScreen.isPlayerUnit(this)) {
                        GameScreen.resetUnitFlags();
                    }
                    GameScreen.refreshAllUnits();
                }
                stopMoving();
                return;

            default:
                break;
            }
            return;
        }

        // An idle unit re-registers instead of dying. Otherwise removal happens after the death
        // animation, updating the loss and unit counters for its owner.
        case ACTION_DEATH:
            if (isIdle()) {
                GameScreen.pendingMoves--;
                GameScreen.registerUnit(this);
                return;
            }
            if (sprite != null && sprite.isDone()) {
                if (isOnScreen()) {
                    GameScreen.playSound(48);
                    GameScreen.setTileState(mapX, mapY, 6, true);
                }
                GameScreen.postEvent(17);
                GameScreen.losses[stats[0]][stats[4]]++;
                GameScreen.unitCounts[stats[0]]--;
                GameScreen.removeUnit(this, false, true);
                return;
            }
            break;

        case 10:
            return;

        // Improvement work: it stops when the tile belongs to someone else unless a road job is
        // queued. When workTurns reaches 0 the new tile is placed, and the board refreshes if its
        // resource needs no technology or a known one.
        case 11:
            if (GameScreen.getTile(mapX, mapY).getOwner() != stats[0] && queuedAction != 12) {
                stopMoving();
            } else if (targetTile.workTurns <= 0) {
                GameScreen.placeTile(mapX, mapY, targetTile);
                int resource;
                int tech;
                if ((resource = targetTile.resource) != -1 && ((tech = GameScreen.getResourceTech(resource)) == -1 || GameScreen.isTechKnown(tech, GameScreen.isPlayerUnit(this)))) {
                    GameScreen.refreshBoard();
                }
                pendingTransition = true;
                GameScreen.workedTiles.add(targetTile);
                targetTile = null;
                stopMoving();
                GameScreen.postEvent(18);
            }
            hintAndSound();
            return;

        // Road building: stage 0 travels to the waypoint and decides, stage 1 starts a two-turn
        // build, and stage 2 waits for charges to run out.
        case 12: {
            Tile tile = GameScreen.getTile(mapX, mapY);
            switch (actionStage) {
            case 0:
                if (mapX == targetX && mapY == targetY) {
                    if (movesLeft <= 0) {
                        return;
                    }
                    // The road here is below the requested level and the tile has no connected
                    // neighbour, so it is built here first.
                    if (roadBelow(tile, roadLevel) && !GameScreen.hasConnectedNeighbour(tile, this)) {
                        setAction(action, 1);
                        break;
                    }
                    if (GameScreen.findPath(path, mapX, mapY, destX, destY, -1, 0, true, 0, false)) {
                        // walk the path until a step leaves friendly cover
                        boolean unsafeStep = false;
                        // Moves the waypoint along the path until the first step without a
                        // connected neighbour. If every step is connected, the job ends through
                        // retreat.
                        int index = 0;
                        while (index < path.size) {
                            Tile step = (Tile)path.elements[index];
                            targetY = step.row;
                            targetX = step.col;
                            if (targetY == destY && targetX == destX && GameScreen.hasConnectedNeighbour(step, this)) {
                                break;
                            }
                            if (!GameScreen.hasConnectedNeighbour(step, this)) {
                                unsafeStep = true;
                                break;
                            }
                            index++;
                        }
                        if (!unsafeStep) {
                            retreat();
                        }
                        path.clear();
                        break;
                    }
                    // Without a path, the job ends unless the road here is still below the
                    // requested level.
                    if (!roadBelow(tile, roadLevel)) {
                        retreat();
                    }
                    break;
                }
                // Not at the waypoint yet: walk there, then resume stage 0 through the queue.
                if (GameScreen.findPath(path, mapX, mapY, targetX, targetY, stats[0], 0, true, 79, true)) {
                    queuedAction = action;
                    queuedStage = actionStage;
                    resumeMove();
                    break;
                }
                retreat();
                break;

            case 1:
                // A base tile is converted first through an improvement, with stage 1 queued to
                // continue afterwards.
                charges = 2;
                targetTile = null;
                if (tile.isBase()) {
                    startImprovement(GameScreen.pickReplacement(tile));
                    queuedAction = 12;
                    queuedStage = 1;
                    return;
                }
                setAnimation(stats[36] + 12, -1);
                movesLeft = 0;
                GameScreen.postEvent(20);
                setAction(12, 2);
                break;

            case 2:
                // When the charges are used up, the road level is written and the job returns to
                // stage 0 to look for the next step toward destX/destY.
                if (charges <= 0) {
                    GameScreen.setRoadLevel(mapX, mapY, roadLevel, stats[0]);
                    setAction(action, 0);
                }
                break;

            default:
                break;
            }
            hintAndSound();
            return;
        }

        // Cleaning: unowned tiles are allowed. When the counter in spriteId reaches 0 the tile is
        // revealed.
        case 13:
            if (GameScreen.getTile(mapX, mapY).getOwner() != stats[0] && queuedAction != 12 && GameScreen.getTile(mapX, mapY).getOwner() != -1) {
                stopMoving();
                return;
            }
            if (targetTile.spriteId <= 0) {
                targetTile.hidden = false;
                GameScreen.markTileCleared(targetTile.col, targetTile.row);
                pendingTransition = true;
                targetTile = null;
                stopMoving();
                return;
            }
            break;

        // Drop sequence: stage 0 waits until isAtTarget holds, then lays a line at 25 or 155
        // degrees through the target, picks the nearer entry point, and starts flying.
        case 14: {
            switch (actionStage) {
            case 0:
                if (GameScreen.isAtTarget()) {
                    int angle = 25;
                    int dropX = -160;
                    int animation = 0;
                    GameScreen.getCellBounds(mapX, mapY, GameScreen.bounds);
                    // A target left of x 120 approaches along the 155-degree line with animation
                    // 1.
                    if (GameScreen.bounds[0] < 120) {
                        angle = 155;
                        dropX = 400;
                        animation = 1;
                    }
                    setAnimation(animation, -1);
                    int slope = GameUtil.fixedTan(GameUtil.toFixed(angle));
                    endX = GameScreen.cellPixelX(mapX, mapY);
                    endY = GameScreen.rowPixelY(mapX);
                    int rise = GameUtil.abs(GameScreen.gridHeight - endY);
                    int offset = GameUtil.fixedAdd(rise, slope * endX);
                    landingX = GameUtil.toInt(GameUtil.fixedDiv(GameUtil.fixedAdd(GameUtil.abs(GameScreen.gridHeight), offset), slope));
                    GameScreen.localToWorld(dropX, 560, GameScreen.bounds);
                    int x1 = GameScreen.bounds[0];
                    int dy = GameUtil.toInt(offset - slope * x1);
                    int y1 = GameScreen.gridHeight - dy;
                    int x2 = GameUtil.toInt(GameUtil.fixedDiv(GameUtil.fixedAdd(GameUtil.abs(GameScreen.gridHeight - GameScreen.bounds[1]), offset), slope));
                    int y2 = GameScreen.bounds[1];
                    // Of the two candidate entry points, the one nearer the target is used.
                    if (distanceBetween(x1, y1, endX, endY) < distanceBetween(x2, y2, endX, endY)) {
                        startX = x1;
                        startY = y1;
                    } else {
                        startX = x2;
                        startY = y2;
                    }
                    // Flight time is three times the pixel distance. For example, a 100-pixel leg
                    // takes 300.
                    progressLeft = travelDist = (distanceBetween(startX, startY, endX, endY) * 300) / 100;
                    setAction(14, 1);
                    screenX = startX;
                    screenY = startY;
                    GameScreen.playSound(51);
                }
                break;

            case 1:
                GameScreen.beginDropSequence();
                setAction(14, 2);
                break;

            case 2:
                screenX = GameScreen.lerp(startX, endX, travelDist - progressLeft, travelDist);
                screenY = GameScreen.lerp(startY, endY, travelDist - progressLeft, travelDist);
                // With under 100 left, a projectile is launched at the target and a second leg
                // starts from here toward (landingX, 0). Type 21 uses a different sound and a 2000
                // flight time.
                if (progressLeft < 100) {
                    engaged = true;
                    computeScreenRect(GameScreen.unitRect, screenX, screenY);
                    int shotX = GameScreen.unitRect[0] + (GameScreen.unitRect[2] << 1) / 4;
                    int shotY = GameScreen.unitRect[1] + (GameScreen.unitRect[3] << 1) / 4;
                    int sound = stats[4] == 21 ? 41 : 28;
                    int time = stats[4] == 21 ? 2000 : 1000;
                    GameScreen.launchProjectile(shotX, shotY, endX, endY, time, GameScreen.mapSprites[17], stats[13], false, sound);
                    playAttackSound();
                    startX = screenX;
                    startY = screenY;
                    endX = landingX;
                    endY = 0;
                    travelDist = (distanceBetween(startX, startY, endX, endY) * 300) / 100;
                    progressLeft = travelDist;
                    setAction(14, 3);
                    if (GameScreen.isPending(22)) {
                        arrived = true;
                        GameScreen.scrollToTile(GameScreen.getTile(mapX, mapY), this);
                    }
                }
                break;

            case 3:
                screenX = GameScreen.lerp(startX, endX, travelDist - progressLeft, travelDist);
                screenY = GameScreen.lerp(startY, endY, travelDist - progressLeft, travelDist);
                if (GameScreen.isPending(22)) {
                    arrived = true;
                    GameScreen.scrollToTile(GameScreen.getTile(mapX, mapY), this);
                }
                // Once arrived, the unit dies when the leg finishes, leaves the 240x320 view, or
                // leaves the grid.
                if (arrived && (progressLeft == 0 || !GameScreen.isPointInRect(screenX, screenY, GameScreen.viewX, GameScreen.viewY, 240, 320) || !GameScreen.isInGrid(screenX, screenY))) {
                    setAction(ACTION_DEATH, 0);
                }
                break;

            default:
                break;
            }
            // Progress counts down after the stage logic, only while flying, and is clamped at 0.
            if (actionStage == 2 || actionStage == 3) {
                progressLeft -= delta;
                progressLeft = GameUtil.max(progressLeft, 0);
            }
            return;
        }

        // After the one-shot animation, pending flag 36 is raised and animation 3 loops.
        case 15: {
            if (sprite.isDone()) {
                GameScreen.addPending(36, true);
                setAnimation(3, -1);
            }
            return;
        }

        // Fleeing lerps in view coordinates offset by the view origin, and posts event 37 on every
        // frame once it is finished.
        case 16: {
            progressLeft -= delta;
            progressLeft = GameUtil.max(progressLeft, 0);
            screenX = GameScreen.lerp(startX, endX, travelDist - progressLeft, travelDist) + GameScreen.viewX;
            screenY = GameScreen.lerp(startY, endY, travelDist - progressLeft, travelDist) + GameScreen.viewY;
            if (progressLeft <= 0) {
                GameScreen.postEvent(37);
            }
            break;
        }

        // Wandering builds a path of random steps until the points are spent. For example,
        // movesLeft 3 with costs 2 and 2 adds both steps (3, then 1, then -1).
        case 17: {
            if (movesLeft > 0) {
                int points = movesLeft;
                boolean noStep = true;
                Tile next = nextPathTile();
                path.clear();
                for (; points > 0 && next != null; next = nextPathTile()) {
                    points -= next.moveCost;
                    noStep = false;
                    path.add(next);
                }

                if (!noStep) {
                    queuedAction = 17;
                    resumeMove();
                    return;
                }
                // pick a different wander direction for next time
                int direction;
                // Draws again until the direction differs from the current one, then spends the
                // turn's moves.
                while ((direction = GameUtil.randomBetween(0, HEX_DIRECTIONS.length)) == wanderIndex) {
                }
                wanderIndex = direction;
                movesLeft = 0;
            }
            return;
        }

        case 18:
            return;

        default:
            break;
        }
    }

    /**
     * Base range stats[21]. Owner 0's units get +1 and owner 7's cities get +3.
     */
    final int getSightRange() {
        int range = stats[21];
        short owner;
        if ((owner = stats[0]) == 0 && !isCity()) {
            range++;
        }
        if (owner == 7 && isCity()) {
            range += 3;
        }
        return range;
    }

    /**
     * Movement state machine. Stage 0 starts, stage 1 steps and animates, stage 2 waits for moves,
     * and stage 3 handles arrival.
     */
    private void advance(int delta) {
        switch (actionStage) {
        case 0:
            setAction(1, 1);
            progressLeft = 0;
            // progressLeft 0 makes the first tick start a step immediately, without snapping to a
            // stale end point.
            skipFirstStep = true;
            return;

        case 1:
            progressLeft -= delta;
            progressLeft = GameUtil.max(progressLeft, 0);
            // At the end of a step: snap to the end point, reveal around the player's units, then
            // try the next step.
            if (progressLeft == 0) {
                if (!skipFirstStep) {
                    screenX = endX;
                    screenY = endY;
                } else {
                    skipFirstStep = false;
                }
                if (stats[0] == GameScreen.playerId) {
                    GameScreen.exploreAround(mapX, mapY, getSightRange());
                }
                if (!tryFollowPath()) {
                    setAnimation(stats[36] + 6 + facing, -1);
                    // No step was taken. With an empty path the unit waits in stage 2 when out of
                    // moves (unless a capture is queued), otherwise it goes to arrival stage 3. A
                    // remaining path means moves ran out, so it waits in stage 2.
                    if (path.size == 0) {
                        if (movesLeft <= 0 && (queuedAction != 7 || queuedStage != 5)) {
                            setAction(1, 2);
                            if (GameScreen.selectedUnit == this) {
                                GameScreen.clearSelection();
                            }
                        } else {
                            setAction(1, 3);
                        }
                        if (GameScreen.isPlayerUnit(this) && canAttack() && GameScreen.selectedUnit == this && GameScreen.collectUnitsAround(this, -1, GameScreen.focusUnits)) {
                            GameScreen.refreshUnits(GameScreen.focusUnits);
                        }
                    } else {
                        setAction(1, 2);
                        if (GameScreen.selectedUnit == this) {
                            GameScreen.clearSelection();
                        }
                    }
                    if (movesLeft == 0) {
                        GameScreen.postEvent(20);
                    }
                    return;
                }
                // A new step has started, and this frame's delta is taken off its duration as
                // well.
                progressLeft -= delta;
                progressLeft = GameUtil.max(progressLeft, 0);
            }
            screenX = GameScreen.lerp(startX, endX, travelDist - progressLeft, travelDist);
            screenY = GameScreen.lerp(startY, endY, travelDist - progressLeft, travelDist);
            return;

        case 2:
            if (movesLeft > 0 && !tryFollowPath()) {
                setAction(1, 3);
            }
            return;

        // Arrival: on a settled tile, walk onto an adjacent resource if there is one, otherwise
        // stop. On an unsettled tile, swap in the queued action, and stop when there is no
        // partner.
        case 3:
            if (GameScreen.isTileSettled(mapX, mapY, canAttack())) {
                clearPath();
                partner = null;
                Tile hut;
                if ((hut = GameScreen.findAdjacentResource(mapX, mapY)) != null) {
                    path.add(hut);
                    resumeMove();
                    return;
                }
                stopMoving();
                return;
            }
            pendingTransition = true;
            if (partner == null) {
                stopMoving();
            }
            return;

        default:
            return;
        }
    }

    public final void setPartner(Unit unit) {
        partner = unit;
    }

    /**
     * True when points are still positive before each step. For example, movesLeft 1 with costs 3,
     * 3 returns false at the second step. An empty list returns true.
     */
    public final boolean canAffordPath(ObjectList steps) {
        int points = movesLeft;
        for (int j = 0; j < steps.size; j++) {
            if (points <= 0) {
                return false;
            }
            points -= ((Tile)steps.elements[j]).moveCost;
        }
        return true;
    }

    public final void clearTargetsAndIdle() {
        confirmed = false;
        queuedAction = -1;
        queuedStage = -1;
        path.clear();
        targetTile = null;
        resetTargets();
        stopMoving();
    }

    private void resetTargets() {
        targetY = -1;
        targetX = -1;
        destY = -1;
        destX = -1;
    }

    /**
     * True when the tile's road is below the requested level.
     */
    private static boolean roadBelow(Tile tile, int level) {
        if (tile.road < level) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ends a road job: stops all pathing, clears the road targets and lets the queue apply. It
     * returns early when MenuItem.checkLicense is true.
     */
    private void retreat() {
        if (MenuItem.checkLicense()) {
            return;
        }
        GameScreen.stopAllPathing();
        pendingTransition = true;
        resetTargets();
        stopMoving();
    }

    /**
     * Turns toward the partner and plays a one-shot attack animation: base +12 when engaged as the
     * attacker, +24 otherwise.
     */
    private void facePartner() {
        facing = GameScreen.getDirection(mapX, mapY, partner.mapX, partner.mapY);
        setAnimation(stats[36] + (engaged ? 12 : 24) + facing, 1);
    }

    private boolean isOnScreen() {
        return GameScreen.isCellOnScreen(mapX, mapY);
    }

    /**
     * Plays only for cells on screen. Cities choose by era and units by type; unlisted types stay
     * silent.
     */
    private void playAttackSound() {
        if (!isOnScreen()) {
            return;
        }
        int sound = -1;
        if (isCity()) {
            switch (GameScreen.era) {
            default:
                sound = 37;
                break;

            case 0:
            case 1:
                sound = 29;
                break;

            case 2:
                sound = 30;
                break;

            case 3:
                sound = 54;
                break;
            }
        } else {
            switch (stats[4]) {
            case 2:
                sound = 32;
                break;

            case 3:
            case 5:
            case 10:
                sound = 29;
                break;

            case 4:
            case 6:
            case 9:
            case 12:
                sound = 46;
                break;

            case 7:
            case 13:
                sound = 38;
                break;

            case 8:
            case 11:
                sound = 30;
                break;

            case 14:
            case 16:
            case 17:
            case 19:
                sound = 54;
                break;

            case 15:
            case 18:
                sound = 35;
                break;

            case 20:
                sound = 37;
                break;

            case 21:
            case 22:
                sound = 56;
                break;
            }
        }
        if (sound != -1) {
            GameScreen.playSound(sound);
        }
    }

    /**
     * Plays the hint sound when the player's working unit reaches a marked frame on screen, up to
     * four times in all.
     */
    private void hintAndSound() {
        if (isOnScreen() && findShotFrame() != -1 && GameScreen.isPlayerUnit(this) && hintCount <= 3) {
            GameScreen.playSound(52);
            hintCount++;
        }
    }

    /**
     * Returns the current frame id when the animation advanced this tick, the frame id changed,
     * and its first piece is module kind 5. Returns -1 otherwise.
     */
    private int findShotFrame() {
        MenuItem sheet = sprite.getSpriteSheet();
        int end = sprite.getFrame();
        for (int i = scanFrom; i < end; i++) {
            int frameId;
            if (scanSkip != (frameId = sprite.getSpriteFrame()) && sheet.getModuleKind(sheet.getPieceModule(frameId, 0)) == 5) {
                return frameId;
            }
        }

        return -1;
    }

    /**
     * Fires one projectile per leading kind-5 piece of the frame, mirroring offsets by transform
     * bits 1 (horizontal) and 2 (vertical). Launches are staggered 200 + 66*shot and aimed a
     * quarter of the way down the partner's rect.
     */
    private void fireVolley() {
        int frameId;
        if ((frameId = findShotFrame()) != -1) {
            MenuItem sheet = sprite.getSpriteSheet();
            int frameNow = sprite.getFrame();
            int transform = sheet.getAnimFrameTransform(sprite.getAnimation(), frameNow);
            partner.computeScreenRect(GameScreen.unitRect, partner.screenX, partner.screenY);
            int aimX = partner.screenX;
            int aimY = GameScreen.unitRect[1] + (GameScreen.unitRect[3] >> 2);
            for (int shot = 0; shot < sheet.getFramePieceCount(frameId) && sheet.getModuleKind(sheet.getPieceModule(frameId, shot)) == 5; shot++) {
                int dx = sheet.getPieceDX(frameId, shot);
                int dy = sheet.getPieceDY(frameId, shot);
                if ((transform & 1) != 0) {
                    dx = -dx;
                }
                if ((transform & 2) != 0) {
                    dy = -dy;
                }
                GameScreen.addProjectile(screenX + dx, screenY + dy, aimX, aimY, 200 + shot * 66, GameScreen.mapSprites[17], stats[13]);
            }

            playAttackSound();
        }
    }

    /**
     * Picks a random heading row, then stages wandering.
     */
    public final void startWander() {
        wanderIndex = GameUtil.randomBetween(0, HEX_DIRECTIONS.length);
        setAction(17, 0);
    }

    /**
     * Extends from the last queued tile, or from the unit's own cell. It tries one of the
     * heading's two directions at random, then the other, and accepts a cell with moveCost of 0 or
     * more that passes filter 87. It returns null when neither does.
     */
    private Tile nextPathTile() {
        int x, y;
        if (path.size > 0) {
            Tile last;
            x = (last = (Tile)path.elements[path.size - 1]).col;
            y = last.row;
        } else {
            x = mapX;
            y = mapY;
        }
        int choice = GameUtil.randomBetween(0, 2);
        Tile next = GameScreen.getCellAtOffset(x, y, HEX_DIRECTIONS[wanderIndex][choice]);
        if (next.moveCost >= 0 && GameScreen.matchesCellFilter(next, 87, stats[0])) {
            return next;
        }
        next = GameScreen.getCellAtOffset(x, y, HEX_DIRECTIONS[wanderIndex][1 - choice]);
        if (next.moveCost >= 0 && GameScreen.matchesCellFilter(next, 87, stats[0])) {
            return next;
        } else {
            return null;
        }
    }

    /**
     * Damage comes from calcAttackDamage, and a braced defender takes 70% (for example 10 becomes
     * 7). An attacker already at 0 hp cannot kill: the defender is left at 1.
     */
    private static final void resolveAttack(Unit attacker, Unit defender) {
        int damage = GameScreen.calcAttackDamage(attacker, defender);
        if (defender.braced) {
            damage = (damage * 7) / 10;
        }
        short hp = defender.stats[8];
        int hpLeft;
        if ((hpLeft = hp - damage) <= 0 && attacker.stats[8] <= 0) {
            hpLeft = 1;
        }
        defender.setStat(8, GameUtil.max(hpLeft, 0));
        if (hpLeft <= 0) {
            // A city at 0 hp is captured or destroyed unless the attacker is retreating or
            // guarding. In that case the city stays at 1 hp and shows the damage as hp-1.
            if (defender.isCity()) {
                if (!attacker.isRetreating() && !attacker.isGuarding()) {
                    short attackerOwner;
                    // A local-player attacker records the pair and either asks first or resolves
                    // at once. Owner 4 razes the city. Other owners resolve directly.
                    if ((attackerOwner = attacker.stats[0]) == GameScreen.playerId) {
                        GameScreen.activeUnit = defender;
                        GameScreen.attackingUnit = attacker;
                        if (GameScreen.askOnCapture) {
                            GameScreen.showStatusMessage(18);
                        } else {
                            GameScreen.resolveCombat(defender, attacker);
                        }
                    } else if (attackerOwner == 4) {
                        GameScreen.destroyCity(defender);
                        GameScreen.renderMap(true);
                    } else {
                        GameScreen.resolveCombat(defender, attacker);
                    }
                } else {
                    defender.setStat(8, 1);
                    if (hp > 1) {
                        defender.computeScreenRect(GameScreen.unitRect, defender.screenX, defender.screenY);
                        String text = (new StringBuffer()).append("-").append(hp - 1).toString();
                        GameScreen.addMessage(text, defender.screenX, defender.screenY - GameScreen.unitRect[3], 1, 0);
                    }
                }
            } else {
                // A unit at 0 hp is removed later, by its own update starting the death action.
                if (GameScreen.isPlayerUnit(defender)) {
                    GameScreen.showUnitEvent(4, defender);
                }
                if (GameScreen.isPlayerUnit(attacker)) {
                    // The player's kills add a kill count for owner 2 or one gold for owner 9.
                    if (attacker.stats[0] == 2) {
                        GameScreen.killCount++;
                        GameScreen.refreshMenuPanel();
                    } else if (attacker.stats[0] == 9) {
                        GameScreen.gold++;
                    }
                }
            }
        } else {
            defender.computeScreenRect(GameScreen.unitRect, defender.screenX, defender.screenY);
            if (damage > 0) {
                GameScreen.addMessage((new StringBuffer()).append("-").append(damage).toString(), defender.screenX, defender.screenY - GameScreen.unitRect[3], 1, 0);
            }
            if (GameScreen.isPlayerUnit(defender) && defender.isCity()) {
                GameScreen.showUnitEvent(3, defender);
            }
        }
        // A city that attacked loses its attack marker.
        if (attacker.isCity() && attacker.engaged) {
            attacker.attackable = false;
            GameScreen.postEvent(19);
        }
        // An owner-13 unit heals 2 when its attacker died in the exchange.
        if (attacker.stats[8] <= 0 && defender.stats[0] == 13 && !defender.isCity()) {
            defender.addHealth(2);
        }
    }

    /**
     * Counts a pending move, moves the grid cell to the tile, and starts the drop sequence. The
     * screen position is set by that sequence.
     */
    public final void enterTile(Tile tile) {
        GameScreen.pendingMoves++;
        arrived = false;
        mapX = tile.col;
        mapY = tile.row;
        setAction(14, 0);
    }

    public final void startIdle() {
        setAnimation(1, 1);
        setAction(15, 0);
    }

    /**
     * Flies from view point (120, 370) to (120, 0). Distance 370 times 15 gives a duration of
     * 5550.
     */
    public final void startFlee() {
        endX = 120;
        startX = 120;
        startY = 370;
        endY = 0;
        progressLeft = travelDist = (distanceBetween(startX, startY, endX, endY) * 1500) / 100;
        setAnimation(2, -1);
        setAction(16, 0);
    }

    /**
     * Integer Euclidean distance through GameUtil.sqrt.
     */
    private static int distanceBetween(int x1, int y1, int x2, int y2) {
        return GameUtil.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    public final void startAction(int newAction) {
        setAction(newAction, 0);
    }

    /**
     * Only stages the change. update applies it on its next call.
     */
    private void setAction(int newAction, int stage) {
        nextAction = newAction;
        nextStage = stage;
    }

    /**
     * Spends the turn's moves to loot the current tile. The local player gets 30% of the cost
     * scale, and owner 20 gets half again. For example, scale 100 gives 30, and 45 for owner 20.
     */
    public final void claimLoot() {
        if (movesLeft > 0) {
            Tile hut;
            GameScreen.markLooted(hut = GameScreen.getTile(mapX, mapY));
            movesLeft = 0;
            if (GameScreen.isPlayerUnit(this)) {
                GameScreen.lootedTiles.add(hut);
                int loot = (30 * GameScreen.getCostScale()) / 100;
                if (stats[0] == 20) {
                    loot += loot / 2;
                }
                GameScreen.gold += loot;
            }
        }
    }

    /**
     * Clears combat state and stages idle. Non-idle units get their moving animation back, and a
     * selected unit out of moves is deselected.
     */
    public final void stopMoving() {
        partner = null;
        engaged = false;
        braced = false;
        setAction(0, 0);
        if (!isIdle() && sprite != null) {
            setAnimation(stats[36] + 6 + facing, -1);
        }
        if (GameScreen.selectedUnit == this && movesLeft <= 0) {
            GameScreen.clearSelection();
        }
    }

    /**
     * Only a unit that can attack enters a city without an occupant. Both links are set and the
     * unit goes into action 10, where paint hides it.
     */
    public final boolean tryMountOn(Unit city) {
        if (city.mountedOn == null && canAttack()) {
            GameScreen.postEvent(15);
            city.mountedOn = this;
            mountedOn = city;
            setAction(10, 0);
            GameScreen.markTileDirty(mapX, mapY);
            if (GameScreen.selectedUnit == this) {
                GameScreen.clearSelection();
            }
            return true;
        } else {
            return false;
        }
    }

    public final void clearPath() {
        queuedAction = -1;
        queuedStage = -1;
        path.clear();
    }

    /**
     * Actions 3, 4 and 5 count as holding; isActive and needsPathing treat them as pending work.
     */
    private boolean isHoldingAction() {
        if (action != 3 && action != 4 && action != 5) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean isStepping() {
        if (action == 1 && actionStage == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Waits in action 3. startTurn ends a confirmed wait, and healAtTurnEnd ends it at full
     * health.
     */
    public final void setWaiting() {
        confirmed = false;
        clearPath();
        setAction(3, 0);
        setAnimation(stats[36] + 6 + facing, -1);
    }

    /**
     * Uses the tile's spriteId as a three-turn countdown, which startTurn decrements and paint
     * shows. The turn's moves are spent.
     */
    public final void startCleaning() {
        if (movesLeft <= 0) {
            return;
        }
        targetTile = GameScreen.getTile(mapX, mapY);
        targetTile.spriteId = 3;
        setAction(13, 0);
        setAnimation(stats[36] + 12, -1);
        movesLeft = 0;
        GameScreen.postEvent(20);
    }

    /**
     * The tile's workTurns counts down in startTurn. Action 11 places the tile when it reaches 0.
     * Returns early when MenuItem.checkExpiry is true.
     */
    public final void startImprovement(Tile tile) {
        if (MenuItem.checkExpiry()) {
            return;
        }
        if (movesLeft <= 0) {
            return;
        }
        targetTile = tile;
        setAction(11, 0);
        setAnimation(stats[36] + 12, -1);
        movesLeft = 0;
        GameScreen.postEvent(20);
    }

    /**
     * Records the waypoint, endpoint and level. Road stage 0 does the travelling.
     */
    public final void startRoad(int x, int y, int toX, int toY, int level) {
        if (MenuItem.checkExpiry()) {
            return;
        }
        targetX = x;
        targetY = y;
        destX = toX;
        destY = toY;
        roadLevel = level;
        setAction(12, 0);
    }

    public final boolean isFullHealth() {
        if (stats[8] == stats[9]) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isMountedGuard() {
        if (kind == 1 && stats[4] == 1) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isScout() {
        if (kind == 1 && stats[4] == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isCity() {
        if (kind == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isSiege() {
        if (kind == 1 && stats[4] == 23) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isCavalry() {
        if (kind == 3 && stats[4] == 24) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isArcher() {
        if (kind == 1 && stats[4] == 21) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isSameTile(Unit other) {
        if (mapX == other.mapX && mapY == other.mapY) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean hasLeader() {
        if (leader != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requires moves and the ability to attack. It spends all moves and stages combat stage 0,
     * which checks the target on the next update.
     */
    public final void attack(Unit target) {
        if (MenuItem.checkExpiry()) {
            return;
        }
        if (movesLeft > 0 && canAttack()) {
            partner = target;
            movesLeft = 0;
            hitTimer = 0;
            attackable = false;
            engaged = true;
            GameScreen.postEvent(20);
            setAction(7, 0);
            return;
        }
    }

    /**
     * Steps must be non-empty. For attackers, a last step holding another owner's unit is set
     * aside while checking, then re-added at the end. The result is false if a blocking unit sits
     * where the unit would stop.
     */
    public final boolean canFollowPath(ObjectList steps) {
        int points = movesLeft;
        Tile last = (Tile)steps.elements[steps.size - 1];
        boolean removedLast = false;
        Unit occupant = last.firstUnit();
        boolean passable = true;
        if (canAttack()) {
            for (; occupant != null; occupant = last.nextUnit()) {
                if (!GameScreen.isSameOwner(this, occupant)) {
                    removedLast = true;
                    steps.remove(last);
                    break;
                }
            }

        }
        for (int j = 0; j < steps.size; j++) {
            Tile step = (Tile)steps.elements[j];
            if (points <= 0) {
                break;
            }
            points -= step.moveCost;
            int count = step.copyUnitsTo(GameScreen.focusUnits);
            for (int k = 0; k < count; k++) {
                Unit other = (Unit)GameScreen.focusUnits.elements[k];
                // Only cells where the unit would stop matter: where points run out, or the final
                // step.
                if (points <= 0 || j == steps.size - 1) {
                    if (canAttack() && other.canAttack() && (!other.isCity() || other.isCity() && !GameScreen.isSameOwner(this, other) && j != steps.size - 1) && other.stats[8] > 0) {
                        passable = false;
                        break;
                    }
                    if (isDefensive() && (other.isDefensive() || !GameScreen.isSameOwner(this, other))) {
                        passable = false;
                        break;
                    }
                }
            }

        }

        if (removedLast) {
            steps.add(last);
        }
        return passable;
    }

    /**
     * Replaces this unit with a new city of the same owner on its cell. The city is a capital when
     * the owner has no counted units. A unit here in action 5 garrisons it.
     */
    public final Unit foundCity() {
        Unit city = GameScreen.findTemplate(0, 4, 0, true);
        city.setStat(7, GameScreen.nextFreeCityName(stats[0]));
        city.setStat(0, stats[0]);
        city.mapX = mapX;
        city.mapY = mapY;
        city.screenX = screenX;
        city.screenY = screenY;
        city.setCapital(GameScreen.countUnitsOfOwner(stats[0]) == 0);
        city.activate(true);
        if (GameScreen.isPlayerUnit(city)) {
            GameScreen.exploreAround(mapX, mapY, city.getSightRange());
            GameScreen.refreshUnit(city);
        }
        GameScreen.removeUnit(this, false, false);
        GameScreen.placeUnit(city);
        GameScreen.postEvent(14);
        GameScreen.postEvent(3);
        GameScreen.mapDirty = true;
        GameScreen.renderMap(false);
        GameScreen.updateTileArea(mapX, mapY, 2);
        GameScreen.refreshBoard();
        if (GameScreen.isPlayerUnit(city)) {
            GameScreen.updateBonuses();
            GameScreen.refreshAll(false, true);
            GameScreen.refreshMenuPanel();
        }
        Tile tile;
        // Only the first unit found in action 5 is offered the garrison.
        for (Unit unit = (tile = GameScreen.getTile(mapX, mapY)).firstUnit(); unit != null; unit = tile.nextUnit()) {
            if (unit.action == 5) {
                unit.tryMountOn(city);
                break;
            }
        }

        return city;
    }

    /**
     * Drops up to stats[10] tiles from the end of the path so the unit stops at range, then queues
     * combat stage 0. With no path left it goes straight to arrival.
     */
    public final void attackFromRange() {
        int removed = 0;
        int range = stats[10];
        do {
            if (removed >= range || path.size <= 0) {
                break;
            }
            path.removeAt(path.size - 1);
            removed++;
        } while (true);
        queuedAction = 7;
        queuedStage = 0;
        engaged = true;
        if (!resumeMove()) {
            setAction(1, 3);
        }
    }

    /**
     * Queues capture stage 5 after the move. With no path left it goes to arrival, which applies
     * the queue.
     */
    public final void engage() {
        queuedAction = 7;
        queuedStage = 5;
        if (!resumeMove()) {
            setAction(1, 3);
        }
    }

    /**
     * Returns false and stages nothing when the path is empty.
     */
    public final boolean resumeMove() {
        if (path.size > 0) {
            pendingTransition = false;
            setAction(1, 0);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scans the path for a step that can be entered within the remaining points, stopping at a
     * city tile of a side not at war. If one exists, the unit moves onto path[0]. Otherwise the
     * path is cleared.
     */
    private boolean tryFollowPath() {
        if (path.size <= 0 || movesLeft <= 0) {
            return false;
        }
        // check whether some step of the path can still be entered this turn
        int points = movesLeft;
        // A cell counts as enterable if it is empty, or its units neither block nor are blocked by
        // this unit's stance.
        boolean canEnter = false;
        for (int index = 0; index < path.size; index++) {
            Tile tile = (Tile)path.elements[index];
            int count = tile.copyUnitsTo(GameScreen.focusUnits);
            short owner = stats[0];
            short tileOwner = tile.city != null ? tile.city.stats[0] : -1;
            if (tileOwner != -1 && owner != tileOwner && !GameScreen.isAtWar(owner, tileOwner)) {
                break;
            }
            if (count == 0 && points > 0) {
                canEnter = true;
                break;
            }
            if (count > 0 && points > 0) {
                boolean passable = true;
                for (int k = 0; k < count; k++) {
                    Unit other = (Unit)GameScreen.focusUnits.elements[k];
                    if (passable && canAttack() && other.canAttack() && (!other.isCity() || other.isCity() && !GameScreen.isSameOwner(this, other)) && other.stats[8] > 0) {
                        passable = false;
                    }
                    if (passable && !canAttack() && !other.canAttack()) {
                        passable = false;
                    }
                    if (passable && (isDefensive() || canAttack() && partner == null && other.isDefensive()) && !GameScreen.isSameOwner(this, other)) {
                        passable = false;
                    }
                }

                if (passable) {
                    canEnter = true;
                    break;
                }
            }
            points -= tile.moveCost;
        }
        if (canEnter) {
            Tile next = (Tile)path.elements[0];
            path.removeAt(0);
            movesLeft -= next.moveCost;
            movesLeft = GameUtil.max(movesLeft, 0);
            short duration;
            // AI moves unseen at both ends take 10. Otherwise stats[54] is used, or 300 when that
            // is 0.
            if (!GameScreen.isPlayerUnit(this) && !GameScreen.isCellOnScreen(mapX, mapY) && !GameScreen.isCellOnScreen(next.col, next.row)) {
                duration = 10;
            } else if ((duration = stats[54]) == 0) {
                duration = 300;
            }
            int fromX = mapX;
            int fromY = mapY;
            int toX = next.col;
            int toY = next.row;
            targetTile = null;
            // When path[0] is the current cell nothing moves, but its cost is still spent and true
            // is returned.
            if (fromY != toY || fromX != toX) {
                GameScreen.getTile(mapX, mapY).removeUnit(this);
                if (isMovingFrame(currentAnimation)) {
                    GameScreen.markTileDirty(mapX, mapY);
                    if (movesLeft > 0 && (GameScreen.selectedUnit == this || GameScreen.isCellOnScreen(fromX, fromY) || GameScreen.isCellOnScreen(toX, toY))) {
                        int sound = 34;
                        switch (stats[4]) {
                        case 5:
                            sound = 49;
                            break;

                        case 6:
                        case 7:
                        case 12:
                            sound = 36;
                            break;

                        case 16:
                        case 18:
                        case 19:
                        case 20:
                            sound = 33;
                            break;
                        }
                        GameScreen.playSound(sound);
                    }
                }
                mapY = toY;
                mapX = toX;
                GameScreen.getTile(mapX, mapY).addUnit(this);
                GameScreen.postEvent(3);
                startX = GameScreen.cellPixelX(fromX, fromY);
                startY = GameScreen.rowPixelY(fromX);
                endX = GameScreen.cellPixelX(toX, toY);
                endY = GameScreen.rowPixelY(toX);
                travelDist = duration;
                progressLeft = duration;
                facing = GameScreen.getDirection(fromX, fromY, toX, toY);
                // Switches to the directional walking animation when the current one differs.
                if (sprite.getAnimation() != facing) {
                    setAnimation(stats[36] + facing, -1);
                }
                setAction(1, 1);
            }
            return true;
        } else {
            path.clear();
            return false;
        }
    }

    /**
     * Uses the first frame of the current animation, or frame 0 of the type's sheet without a
     * sprite. Takes its first collision rect, or measured bounds converted to width and height.
     * Overwrites GameScreen.bounds.
     */
    public final void computeScreenRect(short rect[], int x, int y) {
        MenuItem sheet = sprite == null ? GameScreen.mapSprites[type] : sprite.getSpriteSheet();
        int frameId = 0;
        int transform = 0;
        if (sprite != null) {
            frameId = sprite.getSpriteSheet().getAnimFrameId(sprite.getAnimation(), 0);
            transform = sheet.getAnimFrameTransform(sprite.getAnimation(), 0);
        }
        if (sheet.getFrameRectCount(frameId) > 0) {
            sheet.getFrameRect(frameId, 0, GameScreen.bounds, transform);
            GameScreen.bounds[0] += x;
            GameScreen.bounds[1] += y;
        } else {
            sheet.measureBounds(GameScreen.bounds, frameId, x, y, transform);
            GameScreen.bounds[2] -= GameScreen.bounds[0];
            GameScreen.bounds[3] -= GameScreen.bounds[1];
        }
        rect[0] = (short)GameScreen.bounds[0];
        rect[1] = (short)GameScreen.bounds[1];
        rect[2] = (short)GameScreen.bounds[2];
        rect[3] = (short)GameScreen.bounds[3];
    }

    public final boolean isArtillery() {
        if (kind == 3 && stats[4] == 25) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Cities heal 1. Units with moves left heal 3 in friendly territory with a healing bonus, 2 in
     * friendly territory, and 1 elsewhere. A fortified (unmounted action 5) or waiting unit at
     * full health stops.
     */
    public final void healAtTurnEnd() {
        switch (kind) {
        case 0:
            if (stats[8] < stats[9]) {
                addHealth(1);
            }
            break;

        case 1:
            if (movesLeft > 0 && stats[8] < stats[9]) {
                Tile tile;
                if ((tile = GameScreen.getTile(mapX, mapY)).getOwner() == stats[0]) {
                    if (GameScreen.hasHealingBonus(tile)) {
                        addHealth(3);
                    } else {
                        addHealth(2);
                    }
                } else {
                    addHealth(1);
                }
                if (stats[8] == stats[9] && (action == 5 && mountedOn == null || action == 3)) {
                    stopMoving();
                    return;
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Resets per-turn state. Cities recompute yields and advance production; units refill moves
     * and count down their work jobs.
     */
    public final void startTurn() {
        attackedThisTurn = false;
        switch (kind) {
        default:
            break;

        case 0:
            movesLeft = 100;
            applyTurnEffects(true);
            if (production != null) {
                // Production advances by stats[14] per turn. For example, 10 left at 4 per turn
                // reaches 6, then 2, then -2, and completes on the third turn.
                production.productionLeft -= stats[14];
                if (production.productionLeft <= 0) {
                    production.productionLeft = -1;
                    finishItem(production);
                    if (GameScreen.isPlayerUnit(production) && production.kind == 1) {
                        GameScreen.playSound(59);
                        if (!production.isIdle()) {
                            GameScreen.showUnitEvent(6, production);
                        }
                    }
                    production = null;
                    productionMode = ATTACH_NONE;
                }
            }
            break;

        case 1:
            movesLeft = stats[32];
            if (confirmed && action == 3) {
                stopMoving();
            }
            // Each work counter drops once per turn, and the unit keeps 0 moves while work
            // remains.
            if (action == 13 && targetTile != null) {
                targetTile.spriteId--;
                if (targetTile.spriteId > 0) {
                    movesLeft = 0;
                }
            }
            if (action == 11 && targetTile != null) {
                targetTile.workTurns--;
                if (targetTile.workTurns > 0) {
                    movesLeft = 0;
                }
            }
            if (action == 12 && actionStage == 2) {
                charges--;
                if (charges > 0) {
                    movesLeft = 0;
                }
            }
            tickCount = 0;
            // Action 6 ends when any unit at war with this owner is within sight range.
            if (action == 6) {
                GameScreen.focusUnits.clear();
                GameScreen.collectCells(mapX, mapY, GameScreen.candidateList, stats[21]);
                for (int i = 0; i < GameScreen.candidateList.size; i++) {
                    ((Tile)GameScreen.candidateList.elements[i]).copyUnitsTo(GameScreen.focusUnits);
                    for (int j = 0; j < GameScreen.focusUnits.size; j++) {
                        Unit other = (Unit)GameScreen.focusUnits.elements[j];
                        if (GameScreen.isAtWar(stats[0], other.stats[0])) {
                            stopMoving();
                            return;
                        }
                    }

                }

            }
            // Action 18 ends when a unit in range shares a region or is attacking or marching.
            if (action == 18) {
                GameScreen.collectCells(mapX, mapY, GameScreen.candidateList, stats[21] + 1);
                for (int k = 0; k < GameScreen.candidateList.size; k++) {
                    ((Tile)GameScreen.candidateList.elements[k]).copyUnitsTo(GameScreen.focusUnits);
                    for (int l = 0; l < GameScreen.focusUnits.size; l++) {
                        Unit other = (Unit)GameScreen.focusUnits.elements[l];
                        if (GameScreen.isSameRegion(this, other) || other.isAttacking() || other.isMarching()) {
                            clearPath();
                            stopMoving();
                            return;
                        }
                    }

                }
                return;
            }
            break;
        }
    }

    /**
     * Clamps health at the maximum but shows the full amount in the popup.
     */
    private void addHealth(int amount) {
        setStat(8, GameUtil.min(stats[8] + amount, stats[9]));
        computeScreenRect(GameScreen.unitRect, screenX, screenY);
        GameScreen.addMessage((new StringBuffer()).append("+").append(amount).toString(), screenX, screenY - GameScreen.unitRect[3], 2, 500);
    }

    /**
     * Units are deployed on this city's cell. Attackers gain one level for each of buildings 4 and
     * 12. Kind-3 items mark the building as built and add its bonuses. Returns early when
     * MenuItem.checkExpiry is true.
     */
    public final void finishItem(Unit item) {
        if (MenuItem.checkExpiry()) {
            return;
        }
        short itemType = item.stats[4];
        if (item.kind == 1) {
            if (item.canAttack()) {
                if (hasBuilding(4)) {
                    item.raiseLevel(1);
                }
                if (hasBuilding(12)) {
                    item.raiseLevel(1);
                }
            }
            GameScreen.deployUnit(item, stats[0], mapX, mapY);
            if (item.isSiege()) {
                GameScreen.addSiegeUnit(item);
            }
        } else if (item.kind == 3) {
            item.setStat(0, stats[0]);
            setFlag(itemType, 2);
            addGuardBonus(itemType);
            if (GameScreen.isPlayerUnit(this)) {
                GameScreen.playSound(47);
            }
        }
        GameScreen.postEvent(16);
        // The finished item is queued for removal.
        GameScreen.pendingRemovals.add(item);
        stopMoving();
    }

    public final boolean isCapital() {
        if (stats[30] == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A capital's label is "*" followed by a space and the name. Other cities get the space and
     * the name.
     */
    public final void setCapital(boolean leading) {
        setStat(30, leading ? 1 : 0);
        String mark = leading ? "*" : "";
        label = (new StringBuffer()).append(mark).append(" ").append(GameUtil.getText(stats[7])).toString();
    }

    /**
     * Adds the building template's stats 40..52 to this city. Returns early when
     * MenuItem.checkLicense is true.
     */
    private void addGuardBonus(int building) {
        if (MenuItem.checkLicense()) {
            return;
        }
        Unit template = GameScreen.findTemplate(3, 4, building, false);
        addStat(40, template.stats[40]);
        addStat(41, template.stats[41]);
        addStat(42, template.stats[42]);
        addStat(43, template.stats[43]);
        addStat(44, template.stats[44]);
        addStat(45, template.stats[45]);
        addStat(46, template.stats[46]);
        addStat(47, template.stats[47]);
        addStat(49, template.stats[49]);
        addStat(50, template.stats[50]);
        addStat(51, template.stats[51]);
        addStat(52, template.stats[52]);
        addStat(48, template.stats[48]);
    }

    /**
     * Rebuilds the city's yields from scratch. Four percentages are collected along the way: i for
     * stats[15], j for stats[14], k for stats[19] and stats[20], and l for stats[23]. They are
     * applied near the end, after the flat additions.
     */
    final void applyTurnEffects(boolean newTurn) {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        // Capitals get fixed base yields, and owner 6 capitals also get +40% production.
        if (isCapital()) {
            setStat(15, 3);
            setStat(23, GameScreen.capitalScience);
            setStat(14, 3);
            setStat(19, 1);
            addStat(20, 1);
            if (stats[0] == 6) {
                j = 40;
            }
        } else {
            setStat(15, 0);
            setStat(19, 0);
            setStat(23, 0);
            setStat(14, 1);
        }
        if (stats[0] == 8) {
            addStat(19, 2);
            addStat(20, 2);
        }
        setStat(2, 0);
        addStat(14, GameScreen.cityBaseProduction);
        setStat(18, GameScreen.cityBaseFood);
        // Scans every cell of the grid for tiles owned by this city, adding their yields plus
        // tech-gated bonuses.
        for (int x = 0; x < GameScreen.mapRows; x++) {
            for (int y = 0; y < GameScreen.columns; y++) {
                Tile tile = GameScreen.cells[x][y];
                if (tile.city == this) {
                    addStat(14, tile.getProduction());
                    addStat(18, tile.getFood());
                    addStat(15, tile.getTrade());
                    if (GameScreen.isPlayerUnit(this) && GameScreen.isUnlocked(5) && tile.isSpecial()) {
                        addStat(23, 1);
                    }
                    if (tile.bonusTech != -1 && GameScreen.isTechKnown(tile.bonusTech, GameScreen.isPlayerUnit(this))) {
                        addStat(14, tile.bonusProduction);
                        addStat(18, tile.bonusFood);
                        addStat(15, tile.bonusTrade);
                    }
                }
            }

        }

        short size = stats[1];
        for (int building = 0; building < buildingFlags.length; building++) {
            if (hasBuilding(building)) {
                Unit template = GameScreen.findTemplate(3, 4, building, false);
                addStat(14, template.stats[51]);
                addStat(18, template.stats[41]);
                addStat(15, template.stats[49]);
                addStat(19, template.stats[44]);
                addStat(20, template.stats[44]);
                addStat(2, template.stats[47]);
                // Building science scales with size. For example, size 7 with template value 15
                // adds 7*15/10 = 10.
                addStat(23, (size * template.stats[42]) / 10);
                k += template.stats[45];
                l += template.stats[43];
                j += template.stats[52];
            }
        }

        if (GameScreen.isPlayerUnit(this)) {
            if (GameScreen.isUnlocked(5) && GameScreen.bonusState >= 0) {
                l += 15;
            }
            if (GameScreen.isUnlocked(0)) {
                addStat(18, 2);
                if (isCapital()) {
                    addStat(19, 5);
                }
            }
            if (GameScreen.isUnlocked(2)) {
                addStat(15, 3);
                if (isCapital()) {
                    addStat(15, stats[1] >> 1);
                }
            }
            if (GameScreen.isUnlocked(7)) {
                addStat(19, 5);
            }
            if (GameScreen.isUnlocked(8)) {
                addStat(14, 5);
            }
            if (GameScreen.isUnlocked(1)) {
                addStat(14, 1);
                addStat(19, 1);
            }
            if (GameScreen.isUnlocked(9) && isCapital()) {
                i += 25;
            }
        }
        i += stats[50];
        int spare;
        // Each size point above stats[27] adds one production.
        if ((spare = stats[1] - stats[27]) > 0) {
            addStat(14, spare);
        }
        addStat(23, size);
        if (stats[0] == 3) {
            l += 10;
        }
        if (hasLeader()) {
            // For example, size 10 with a leader of size 5 gives 12 + 1 = 13, plus 1 for owner 1.
            int value = (stats[1] * 12) / 10 + (leader.stats[1] * 30) / 100;
            if (stats[0] == 1) {
                value++;
            }
            setStat(16, value);
        }
        if (stats[0] == 19 && isCapital()) {
            addStatPercent(18, 50);
        }
        if (newTurn) {
            addStat(24, getFoodSurplus());
        }
        if (GameScreen.isPlayerUnit(this)) {
            if (GameScreen.government == 1) {
                j += 25;
            } else if (GameScreen.government == 3) {
                j -= 50;
            }
        }
        // On growth, the carry is stats[48]% of the pre-growth target. For example, target 20,
        // food 23 and 10% give 23-20+2 = 5. Size then rises by one and the target is recomputed.
        if (newTurn && stats[24] >= stats[25]) {
            if (GameScreen.isPlayerUnit(this)) {
                GameScreen.postEvent(13);
            }
            int carry = (getFoodToGrow() * stats[48]) / 100;
            addStat(24, -stats[25] + carry);
            addStat(1, 1);
            setStat(25, getFoodToGrow());
        }
        // Negative food shrinks the city by one, counts a starvation for its side, and resets food
        // to 0.
        if (stats[24] < 0) {
            addStat(1, -1);
            int side = GameScreen.isPlayerUnit(this) ? 0 : 1;
            GameScreen.starvations[side]++;
            setStat(25, getFoodToGrow());
            setStat(24, 0);
            if (GameScreen.isPlayerUnit(this)) {
                GameScreen.showUnitEvent(11, this);
            }
        }
        // When stats[20] reaches the threshold, the threshold is subtracted and the city gains
        // land.
        int threshold = getExpansionThreshold();
        if (stats[20] >= threshold) {
            addStat(20, -threshold);
            GameScreen.growCityLand(this);
        }
        addStatPercent(15, i);
        addStatPercent(19, k);
        addStatPercent(20, k);
        addStatPercent(23, l);
        addStatPercent(12, 0);
        addStatPercent(14, j);
        // Mine mode adds 5% of production to stats[23]; tower mode adds it to stats[15].
        if (productionMode == ATTACH_MINE) {
            addStat(23, (stats[14] * 5) / 100);
        }
        if (productionMode == ATTACH_TOWER) {
            addStat(15, (stats[14] * 5) / 100);
        }
        // stats[23] is capped at 999.
        if (stats[23] > 999) {
            setStat(23, 999);
        }
    }

    /**
     * Looks up the growth table at size-1, clamped to its last entry, and scales it by 100 over
     * the cost scale. Owner 11 needs a quarter less: 40 becomes 30. Returns 0 when
     * MenuItem.checkLicense is true.
     */
    public final int getFoodToGrow() {
        if (MenuItem.checkLicense()) {
            return 0;
        }
        int index;
        if ((index = stats[1] - 1) >= GameScreen.growthFood.length) {
            index = GameScreen.growthFood.length - 1;
        }
        int food = (GameScreen.growthFood[index] * 100) / GameScreen.getCostScale();
        if (stats[0] == 11) {
            food -= food / 4;
        }
        return food;
    }

    /**
     * Indexes the land-growth table with stats[27]-7, clamped to the table, and scales it by the
     * cost scale.
     */
    public final int getExpansionThreshold() {
        int index;
        if ((index = stats[27] - 7) < 0) {
            index = 0;
        } else if (index >= GameScreen.landGrowthCost.length) {
            index = GameScreen.landGrowthCost.length - 1;
        }
        return (GameScreen.landGrowthCost[index] * 100) / GameScreen.getCostScale();
    }

    /**
     * State 2 in buildingFlags means built. Other states are read by hasGrantedFlag and isFlagSet.
     */
    public final boolean hasBuilding(int building) {
        if (buildingFlags[building] == 2) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean hasGrantedFlag(int building) {
        if (MenuItem.checkExpiry()) {
            return false;
        }
        if (buildingFlags[building] == 1) {
            return true;
        } else {
            return false;
        }
    }

    public final void setFlag(int building, int state) {
        buildingFlags[building] = (byte)state;
    }

    public final void setEffect(int unitType, int state) {
        unitFlags[unitType] = (byte)state;
    }

    /**
     * Uses the other unit's type (stats[4]) as the index into this city's unitFlags.
     */
    public final int getEffectFor(Unit unit) {
        return unitFlags[unit.stats[4]];
    }

    public final boolean isEffectOn(int unitType) {
        if (unitFlags[unitType] == 1) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isFlagSet(int itemKind, int itemType) {
        if (itemKind == 1) {
            if (unitFlags[itemType] == 3) {
                return true;
            } else {
                return false;
            }
        }
        if (buildingFlags[itemType] == 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Food minus two per size point. Government 2 keeps a quarter, and governments 3 and 4 drop a
     * positive surplus to 0. For example, food 13 at size 4 gives 5, or 1 under government 2.
     */
    public final int getFoodSurplus() {
        int surplus = stats[18] - 2 * stats[1];
        if (GameScreen.isPlayerUnit(this)) {
            if (GameScreen.government == 2) {
                surplus /= 4;
            } else if ((GameScreen.government == 3 || GameScreen.government == 4) && surplus > 0) {
                surplus = 0;
            }
        }
        return surplus;
    }

    /**
     * Returns -1 for zero surplus. A shrinking city passes a negative divisor to ceilDiv.
     */
    public final int getTurnsToGrow() {
        int surplus;
        if ((surplus = getFoodSurplus()) == 0) {
            return -1;
        } else {
            return GameScreen.ceilDiv(stats[25] - stats[24], surplus);
        }
    }

    /**
     * True for holding actions, for units out of moves while idle, finished stepping or working,
     * and for cities with production. Returns false when MenuItem.checkExpiry is true.
     */
    public final boolean isActive() {
        if (MenuItem.checkExpiry()) {
            return false;
        }
        if (isHoldingAction() || movesLeft == 0 && (action == 0 || action == 1 && actionStage == 2 || action == 11 || action == 12 || action == 13) || production != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True while stepping, while a staged change is pending, or while in combat.
     */
    public final boolean needsRedraw() {
        if (action == 1 && actionStage != 2 || action != nextAction || actionStage != nextStage || isInCombat()) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isInCombat() {
        if (action != 7 && nextAction != 7) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True in the flying stages (2 and 3) of the drop sequence.
     */
    public final boolean isStriking() {
        if (action == 14 && actionStage != 0 && actionStage != 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * False only for a unit settled with no path, no road endpoint, no wander queued and no
     * production. update's auto-run branch requires that false result.
     */
    public final boolean needsPathing() {
        if (!isHoldingAction() && queuedAction != 17 && (action == 0 && nextAction == 0 || action == 1 && actionStage == 2 && path.size == 0) && path.size <= 0 && destY == -1 && productionMode == ATTACH_NONE) {
            return false;
        } else {
            return true;
        }
    }

    public final void startProduction(int itemKind, int itemType) {
        setProduction(GameScreen.findTemplate(itemKind, 4, itemType, false));
    }

    /**
     * Works on a copy so the shared template is not changed, and starts it at full cost. A
     * non-null template is required; a null one is ignored.
     */
    public final void setProduction(Unit template) {
        if (template == null) {
            return;
        }
        production = template.copy();
        productionMode = ATTACH_PRODUCTION;
        production.productionLeft = production.getProductionCost();
        if (production.stats[35] != -1) {
            GameScreen.notifyPlayer(stats[0]);
        }
    }

    public final void completeProduction() {
        finishItem(production);
        production = null;
        productionMode = ATTACH_NONE;
    }

    /**
     * Returns 100 with nothing in production. For example, total 40 with 30 left gives 25.
     */
    public final int getProductionPercent() {
        if (production == null) {
            return 100;
        }
        int total = production.getProductionCost();
        return ((total - production.getProductionLeft()) * 100) / total;
    }

    /**
     * Base cost stats[5] is scaled by 100 over the cost scale. Kind-3 items cost a quarter less
     * while playerId is 17: 60 becomes 45.
     */
    public final int getProductionCost() {
        int cost = (stats[5] * 100) / GameScreen.getCostScale();
        if (kind == 3 && GameScreen.playerId == 17) {
            cost -= (cost * 25) / 100;
        }
        return cost;
    }

    public final int getProductionLeft() {
        if (productionLeft != -1) {
            return productionLeft;
        } else {
            return getProductionCost();
        }
    }

    /**
     * Unit and item names come from text indexes offset by 844 and 1026 plus the type.
     */
    public final String toString() {
        String text;
        if (kind == 0) {
            text = (new StringBuffer()).append("< City: ").append(GameUtil.getText(stats[7])).append(" >").toString();
        } else if (kind == 1) {
            text = (new StringBuffer()).append("< Unit: ").append(GameScreen.getPlayerName(stats[0])).append("'s ").append(GameUtil.getText(844 + stats[4])).append("(").append(mapX).append(", ").append(mapY).append(") >").toString();
        } else {
            text = (new StringBuffer()).append("< Unit: ").append(GameUtil.getText(1026 + stats[4])).append(">").toString();
        }
        return text;
    }
}
