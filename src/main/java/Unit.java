import javax.microedition.lcdui.Graphics;

public final class Unit {
    private static final int TILE_DEATH         = 9;

    private static final int ATTACH_NONE            = -2;
    private static final int ATTACH_STACKED_TROOPS  = -1;
    private static final int ATTACH_TOWER           = 1;
    private static final int ATTACH_MINE            = 2;

    private static final int UNITSTATE_DEFENSIVE = 0;
    private static final int UNITSTATE_ATTACKING = 1;
    private static final int UNITSTATE_RETREAT   = 2;
    private static final int UNITSTATE_IDLE      = 5;

    private static final int HEX_DIRECTIONS[][] = {
        {5, 0},
        {1, 0},
        {2, 3},
        {4, 3}
    };

    int kind, action, nextAction;
    private int wanderIndex;
    int queuedAction, queuedStage, actionStage, nextStage, type, progressLeft, travelDist, facing;
    int mapY, mapX, endX, endY, startX, startY;
    private int landingX;
    int screenX, screenY, targetY, targetX, destY, destX, destFlag;
    private boolean pendingTransition;
    private boolean braced;
    int waitTicks;
    Unit carried;
    int currentHealth = -1;
    int attachState;
    Unit partner, mountedOn;
    ObjectList path;
    TileMapView sprite;
    Tile targetTile;
    int charges;
    int hintCount;
    boolean marked, hidden, engaged, iconVisible, confirmed, attackable, attackedThisTurn, redrawPending;
    private String label;
    int tickCount;
    public boolean arrived;
    int lastTargetId = -1;
    private int shownValue = 0;
    private int shownStat = 0;
    private String valueText, statText, pathText;
    public short stats[];
    byte hasEffect[], flags[];
    Unit leader;
    public int frame, frameTicks;
    private int scanFrom, scanSkip, hitTimer;
    int hitsDone;
    public static boolean globalMoveLock;
    private boolean skipFirstStep = false;

    public final int getStat(int i) {
        return stats[i];
    }

    public final void setStat(int i, int j) {
        stats[i] = (short)j;
    }

    public final void addStat(int i, int j) {
        stats[i] += j;
    }

    public final void addStatPercent(int i, int j) {
        stats[i] += (stats[i] * j) / 100;
    }

    public Unit(int i, int j, int k, int l) {
        stats = new short[57];
        type = i;
        screenX = GameScreen.cellPixelX(j, k);
        screenY = GameScreen.rowPixelY(j);
        mapY = k;
        mapX = j;
        targetX = targetY = destX = destY = -1;
        hidden = false;
        kind = l;
        setAction(0, 0);
        queuedAction = queuedStage = -1;
        pendingTransition = false;
        leader = null;
        attachState = ATTACH_NONE;
    }

    public final Unit copy() {
        Unit lc = new Unit(type, mapX, mapY, kind);
        System.arraycopy(stats, 0, lc.stats, 0, stats.length);
        return lc;
    }

    public final void activate(boolean flag) {
        if (isPlayerSide()) {
            updateHeight();
            path = new ObjectList(1);
        } else {
            if (sprite == null) {
                sprite = new TileMapView();
            }
            sprite.setTileSet(GameScreen.iconSprites[type]);
            path = new ObjectList();
        }
        if (flag) {
            if (isPlayerSide()) {
                setStat(27, 0);
                GameScreen.assignTerrainRegion(mapX, mapY, 1, this);
                GameScreen.setTileFlag(mapX, mapY, 2);
                if (hasEffect == null) {
                    hasEffect = new byte[24];
                }
                if (flags == null) {
                    flags = new byte[26];
                    for (int i = 0; i < GameScreen.frameCodes.length; i++) {
                        short tmp = GameScreen.frameCodes[i];
                        setFlag(tmp, 2);
                        addGuardBonus(tmp);
                    }
                }
                if (stats[1] == 0) {
                    setStat(1, GameScreen.cursorY);
                }
                setStat(26, 0);
                setStat(24, 0);
                setStat(25, getMaxMorale());
                Tile lb;
                if ((lb = GameScreen.getTile(mapX, mapY)).isBase()) {
                    Tile lb1 = GameScreen.pickReplacement(lb);
                    GameScreen.placeTile(mapX, mapY, lb1);
                } else {
                    Tile lb1;
                    if (GameScreen.hasTerrainCode(lb, false) && (lb1 = GameScreen.pickRandomTarget(lb, false)) != null) {
                        GameScreen.placeTile(mapX, mapY, lb1);
                    }
                }
                int k = 0;
                if (GameScreen.isSolved(38, GameScreen.isPlayerUnit(this))) {
                    k = 1;
                }
                GameScreen.setTileValue(mapX, mapY, k, stats[0]);
                applyTurnEffects(true);
                waitTicks = 100;
            } else {
                facing = GameUtil.randomBetween(0, 6);
                if (isIdle()) {
                    setAnimation(0, -1);
                } else {
                    setAnimation(stats[36] + 6 + facing, -1);
                }
                if (isCommander() && GameScreen.isPlayerUnit(this) && GameScreen.isUnlocked(3)) {
                    addStatPercent(12, 10);
                    addStatPercent(31, 10);
                }
                waitTicks = stats[32];
                if (stats[0] == 12) {
                    waitTicks += 20;
                } else if (stats[0] == 14 && isMarching()) {
                    addStat(32, 10);
                    waitTicks = stats[32];
                }
            }
            screenX = GameScreen.cellPixelX(mapX, mapY);
            screenY = GameScreen.rowPixelY(mapX);
            redrawPending = false;
        }
    }

    private static boolean isMovingFrame(int i) {
        if (i < 6 || i > 11) {
            return false;
        } else {
            return true;
        }
    }

    private void setAnimation(int i, int j) {
        if (sprite != null) {
            if (i != frame && (isMovingFrame(i) || isMovingFrame(frame)) && GameScreen.selectedUnit != this && !isPlayerSide() && !isIdle() && !iconVisible && mountedOn == null && (action != 1 || path.size <= 0 || waitTicks <= 0)) {
                GameScreen.markTileDirty(mapX, mapY);
            }
            frame = i;
            frameTicks = j;
            sprite.seek(i, j);
        }
    }

    public final void refreshAnimation() {
        if (sprite != null) {
            sprite.seek(frame, frameTicks);
        }
    }

    public final void updateHeight() {
        int i = GameScreen.isPlayerUnit(this) ? GameScreen.coins : GameScreen.enemyCoins;
        if (GameScreen.coins >= 3 && i < 3) {
            i = 3;
        } else if (GameScreen.coins < 3 && i >= 3) {
            i = 1;
        }
        if (i < 3) {
            type = 25;
        } else {
            type = 27;
        }
    }

    public final void collectOwnedTiles(ObjectList l1) {
        GameScreen.collectTiles(mapX, mapY, l1, 2, true);
        int i = 0;
        while (i < l1.size) {
            if (((Tile)l1.elements[i]).unit == this) {
                i++;
                continue;
            }
            l1.removeAt(i);
        }
    }

    public final void drawEffect(int i, int j) {
        if (action == 10 || nextAction == 10) {
            if (!hidden) {
                return;
            }
        }
        if (kind == 0) {
            GameScreen.spawnEffect(null, GameScreen.iconSprites[type], getPathStage(), i, j, 0);
        }
    }

    public final void paint(Graphics g, boolean cacheRedraw) {
        if ((action == 10 || nextAction == 10) && GameScreen.selectedUnit != this) {
            return;
        }
        if (!GameScreen.isCellOnScreen(mapX, mapY) && !isIdle()) {
            return;
        }
        int i = GameScreen.toLocalX(screenX);
        int j = GameScreen.toLocalY(screenY);
        if (cacheRedraw) {
            if (isPlayerSide()) {
                int k = getDefense(false);
                if (shownValue != k) {
                    shownValue = k;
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
                    boolean flag4 = carried != null;
                    GameBase.setVisible(20, 14, flag4);
                    GameBase.setVisible(20, 17, flag4);
                    if (flag4) {
                        int k1 = GameScreen.getHp(this);
                        GameBase.setText(20, 17, String.valueOf(k1));
                        GameBase.setVisible(20, 17, k1 < 100);
                        GameBase.setVisible(20, 14, k1 < 100);
                    }
                    GameBase.loadElement(20, 4);
                    int j2 = GameBase.width;
                    int l2;
                    short progress = stats[24];
                    if (progress < 0) {
                        l2 = 0;
                    } else {
                        short tmp = stats[25];
                        l2 = 100 - ((tmp - progress) * 100) / tmp;
                    }
                    int k2;
                    if ((k2 = j2 * (100 - l2) / 100) > j2) {
                        k2 = j2;
                    }
                    GameBase.setWidth(20, 5, k2);
                } else {
                    GameBase.setVisible(20, 4, false);
                    GameBase.setVisible(20, 5, false);
                    GameBase.setVisible(20, 14, false);
                    GameBase.setVisible(20, 17, false);
                }
                boolean flag5 = mountedOn != null;
                GameBase.setVisible(20, 11, flag5);
                GameBase.setVisible(20, 12, flag5);
                if (flag5) {
                    GameBase.setPalette(20, 11, mountedOn.stats[0]);
                    GameBase.setFrame(20, 11, mountedOn.stats[4] << 1);
                }
                boolean flag6;
                if (flag6 = attackable && GameScreen.selectedUnit != this && GameScreen.isPlayerUnit(this) && GameScreen.turnPlayerId == GameScreen.playerId) {
                    GameBase.setFrame(20, 7, GameScreen.gameEnded && GameScreen.focusUnit == this ? 1 : 0);
                }
                GameBase.setVisible(20, 7, flag6);
                if (GameScreen.isPlayerUnit(this)) {
                    if (attachState == ATTACH_STACKED_TROOPS) {
                        int i2 = 0;
                        if (carried.kind == 1) {
                            i2 = 11;
                        } else if (carried.kind == 3) {
                            i2 = 10;
                        }
                        short word0 = carried.stats[4];
                        int l1 = getHealthPercent();
                        GameBase.loadElement(20, 13);
                        GameBase.color = 0xff00ff00;
                        GameBase.arcStart = 90;
                        GameBase.arcAngle = -(l1 * 360) / 100;
                        GameBase.visible = true;
                        GameBase.storeElement(20, 13);
                        GameBase.loadElement(20, 15);
                        GameBase.resourceIndex = i2;
                        GameBase.frame = word0;
                        GameBase.visible = true;
                        GameBase.storeElement(20, 15);
                    } else if (attachState == ATTACH_NONE) {
                        GameBase.setVisible(20, 13, false);
                        GameBase.setVisible(20, 15, false);
                    } else {
                        int j2 = attachState + 25 - 1;
                        GameBase.setVisible(20, 13, false);
                        GameBase.loadElement(20, 15);
                        GameBase.resourceIndex = 11;
                        GameBase.frame = j2;
                        GameBase.visible = true;
                        GameBase.storeElement(20, 15);
                    }
                } else {
                    GameBase.setVisible(20, 13, false);
                    GameBase.loadElement(20, 15);
                    GameBase.resourceIndex = 14;
                    GameBase.frame = stats[0];
                    GameBase.visible = true;
                    GameBase.storeElement(20, 15);
                }
                if (!GameScreen.isIdleScreen() && !GameScreen.isPending(35)) {
                    GameBase.drawLayout(g, 20, i, j);
                }
            } else if (kind == 1 && action != 10) {
                int l;
                short word1 = stats[0];
                int i1 = stats[4] << 1;
                if (action == 5) {
                    i1++;
                }
                if (action == 11 && targetTile != null) {
                    l = GameUtil.max(targetTile.speed, 0);
                } else if (action == 12 && actionStage == 2) {
                    l = GameUtil.max(charges, 0);
                } else if (action == 13 && targetTile != null) {
                    l = targetTile.spriteId;
                } else {
                    int i3;
                    if (path.size == 0) {
                        i3 = 0;
                    } else {
                        // counts how many turns the queued path takes
                        Tile lb = (Tile)path.elements[0];
                        int j3 = lb.drawOrder;
                        i3 = waitTicks > 0 ? 0 : 1;
                        for (int l3 = 0; l3 < path.size - 1; l3++) {
                            if ((i3 == 0 ? waitTicks : stats[32]) - j3 <= 0) {
                                j3 = 0;
                                i3++;
                            }
                            j3 += ((Tile)path.elements[l3 + 1]).drawOrder;
                        }
                    }
                    l = GameUtil.max(i3, 0);
                }
                boolean flag1;
                if (flag1 = l > 0 && GameScreen.isPlayerUnit(this)) {
                    i1 = isDefensive() ? 53 : 52;
                    if (action == 5) {
                        i1 = 54;
                    }
                }
                GameBase.loadElement(46, 0);
                GameBase.frame = i1;
                GameBase.palette = word1;
                GameBase.storeElement(46, 0);
                GameBase.setFrame(46, 2, 37 + getLevelIndex());
                GameBase.setVisible(46, 1, flag1);
                if (l != 0) {
                    pathText = String.valueOf(l);
                }
                GameBase.setText(46, 1, pathText);
                GameBase.setVisible(46, 3, marked);
                GameBase.drawLayout(g, 46, i, j);
            }
            Tile lb1 = GameScreen.getTile(mapX, mapY);
            if (lb1.hidden && !isPlayerSide()) {
                return;
            }
            short word2 = stats[8];
            short word3 = stats[9];
            if (word2 == word3 || action == 9) {
                return;
            }
            GameBase.loadElement(21, 1);
            int k3 = GameBase.width;
            GameBase.loadElement(21, 4);
            GameBase.color = GameScreen.isPlayerUnit(this) ? 0xff00ff00 : 0xffff0000;
            if ((GameBase.width = (k3 * word2) / word3) == 0) {
                GameBase.width++;
            }
            GameBase.storeElement(21, 4);
            GameBase.drawLayout(g, 21, i, j);
        } else {
            if (GameScreen.selectedUnit == this) {
                GameScreen.buttons[15].setTextColorIndex(kind == 0 ? 2 : 0);
                GameScreen.effectSlots[2].setOrigin(i, j);
                GameScreen.effectSlots[2].draw();
                GameScreen.effectSlots[4].setOrigin(i, j);
                GameScreen.effectSlots[4].draw();
            }
            if (iconVisible && (mountedOn == null || kind != 1)) {
                GameScreen.buttons[15].setTextColorIndex(1);
                GameScreen.buttons[15].drawFrame(g, 0, i, j, 0);
            }
            if (kind == 0) {
                if (GameScreen.selectedUnit == this || iconVisible && mountedOn == null || GameScreen.currentScreen == 14) {
                    GameScreen.iconSprites[type].drawFrame(GameUtil.graphics, getPathStage(), i, j, 0);
                }
            } else if (kind == 1) {
                if (frame < 6 || frame > 11 || GameScreen.selectedUnit == this || iconVisible && mountedOn == null) {
                    sprite.setOrigin(i, j);
                    sprite.draw();
                }
                if (isSiege()) {
                    GameScreen.board.setOrigin(i, j);
                    GameScreen.board.draw();
                }
            }
            if (GameScreen.selectedUnit == this) {
                GameUtil.restoreClip(g);
                GameScreen.buttons[15].setTextColorIndex(kind == 0 ? 2 : 0);
                GameScreen.effectSlots[3].setOrigin(i, j);
                GameScreen.effectSlots[3].draw();
            }
        }
    }

    public final void drawMovingEffect(int i, int j) {
        if (kind != 1 || isIdle() || GameScreen.selectedUnit == this || iconVisible || mountedOn != null || frame < 6 || frame > 11) {
            return;
        } else {
            GameScreen.spawnEffect(null, GameScreen.iconSprites[type], sprite.getTileIndex(), i, j, GameScreen.iconSprites[type].getFrameColor(sprite.getTile(), 0));
            return;
        }
    }

    private int getPathStage() {
        short word0;
        if ((word0 = stats[1]) < 6) {
            return 0;
        }
        if (word0 < 11) {
            return 1;
        } else {
            return 2;
        }
    }

    public final boolean isCommander() {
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

    public final int getAttackPower() {
        int i;
        if (!isGuarding() && !isRetreating() && !isIdle()) {
            i = stats[12];
        } else {
            i = stats[31];
        }
        return stats[8] * i;
    }

    public final int getDefense(boolean flag) {
        int word0 = 0;
        int k = 0;
        int l = 0;
        short word1;
        if (!isRetreating() && !isGuarding() && !isIdle()) {
            word1 = stats[12];
        } else {
            word1 = stats[31];
        }
        if (!flag) {
            word1 = stats[12];
            k += stats[40];
        }
        if (isPlayerSide()) {
            if (mountedOn != null) {
                l = mountedOn.stats[12] / 4;
            }
            int j = GameScreen.isPlayerUnit(this) ? 0 : 1;
            k = k + stats[1] / 4 + (GameScreen.incomeTable[GameScreen.coins] * GameScreen.extraScores[j]) / 100;
        }
        short word2;
        if ((word2 = stats[39]) != -1 && GameScreen.isSolved(word2, GameScreen.isPlayerUnit(this))) {
            k++;
        }
        if (!engaged || isPlayerSide()) {
            Tile lb = GameScreen.getTile(mapX, mapY);
            word0 = lb == null ? 0 : lb.armor;
        }
        int i1 = word0 + GameScreen.mapData[(getLevelIndex() << 1) + 1];
        if (GameScreen.isPlayerUnit(this) && !isPlayerSide() && (GameScreen.queuedCount == 3 || GameScreen.queuedCount == 4)) {
            i1 -= 30;
        }
        short word3 = stats[0];
        short word4;
        if (GameScreen.matchesRace((word4 = stats[4]), word3)) {
            i1 += GameScreen.getRaceValue(word4, word3);
        }
        int i = word1 + k + l + (word1 * i1) / 100;
        if (GameScreen.isPlayerUnit(this) && isPlayerSide() && GameScreen.isUnlocked(7)) {
            i += (i * 30) / 100;
        }
        return i;
    }

    public final int getKind() {
        return stats[0];
    }

    public final int getLevelIndex() {
        int i = stats[38];
        if (stats[0] == 5) {
            i += i / 4;
        }
        for (int j = GameScreen.mapData.length - 2; j >= 0; j -= 2) {
            if (i >= GameScreen.mapData[j]) {
                return j >> 1;
            }
        }

        return 0;
    }

    private static void resolveClash(Unit lc, Unit lc1, boolean flag) {
        if (lc.stats[8] > 0) {
            if (lc1.stats[8] > 0) {
                lc.gainExperience(2);
            } else {
                lc.gainExperience(3);
            }
        }
        if (lc1.stats[8] > 0) {
            if (flag) {
                lc1.gainExperience(1);
                return;
            }
            if (lc.stats[8] > 0) {
                lc1.gainExperience(2);
                return;
            }
            lc1.gainExperience(3);
        }
    }

    private void raiseLevel(int i) {
        int j = getLevelIndex() + 1;
        setStat(38, GameScreen.mapData[j << 1]);
    }

    private void gainExperience(int i) {
        if (!isPlayerSide() && stats[0] != 4) {
            int j = getLevelIndex();
            if (j >= (GameScreen.mapData.length >> 1) - 2) {
                return;
            }
            addStat(38, i);
            if (getLevelIndex() > j) {
                if (GameScreen.isPlayerUnit(this)) {
                    GameScreen.queueUnitEvent(7, this);
                }
                short word0 = stats[9];
                if (stats[8] < word0) {
                    addHealth(word0);
                }
            }
        }
    }

    public final void update(int i) {
        if (nextAction != action && action == 10) {
            if (mountedOn != null) {
                mountedOn.mountedOn = null;
            }
            mountedOn = null;
        }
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
        if (!globalMoveLock && confirmed && waitTicks > 0 && GameScreen.isPlayerUnit(this) && GameScreen.turnPlayerId == stats[0] && !needsPathing()) {
            if (waitTicks > 0 && kind == 1) {
                switch (stats[4]) {
                case 1:
                    GameScreen.currentUnit = this;
                    GameScreen.setPendingFrame(stats[0]);
                    int j = GameScreen.getTableValue(1);
                    GameScreen.runCommand(1, j);
                    GameScreen.currentUnit = null;
                    break;
                }
            }
            globalMoveLock = true;
            return;
        }
        if (sprite != null) {
            scanFrom = sprite.getFrame();
            scanSkip = sprite.getTileIndex();
            sprite.advance(i);
        }
        if (action != TILE_DEATH && stats[8] <= 0) {
            GameScreen.refreshAllUnits();
            if (!isPlayerSide()) {
                setAnimation(stats[36] + 18 + facing, 1);
                clearPath();
                setAction(TILE_DEATH, 0);
                if (partner != null && partner.isInCombat()) {
                    partner.stopMoving();
                }
            }
        }
        screenX = GameScreen.cellPixelX(mapX, mapY);
        screenY = GameScreen.rowPixelY(mapX);
        switch (action) {
        case 0:
            return;

        case 1:
            advance(i);
            return;

        case 3:
            return;

        case 4:
            waitTicks = 0;
            GameScreen.requestResource(20);
            setAction(0, 0);
            return;

        case 6:
            return;

        case 7: {
            switch (actionStage) {
            case 0:
                if (partner != null && !partner.isInCombat() && engaged) {
                    if (GameScreen.canConnect(stats[0], partner.stats[0]) && partner.stats[8] > 0 && GameScreen.unitDistance(this, partner) <= stats[10] && (partner.isPlayerSide() || !GameScreen.isTileReady(partner.mapX, partner.mapY))) {
                        partner.braced = partner.action == 5;
                        if (GameScreen.isPlayerUnit(partner) && GameScreen.pendingTarget == null) {
                            GameScreen.pendingTarget = partner;
                            GameScreen.scrollToUnit(partner, false);
                        }
                        if (!isRetreating() && !isGuarding()) {
                            if (!isAttacking() && !isMarching()) {
                                break;
                            }
                            prepareMove();
                            setAction(7, 2);
                            waitTicks -= isMarching() ? 10 : waitTicks;
                            waitTicks = GameUtil.max(0, waitTicks);
                            attackedThisTurn = true;
                            if (partner.isPlayerSide()) {
                                partner.setAction(7, 4);
                                partner.partner = this;
                                return;
                            }
                            partner.engaged = false;
                            if (!partner.isRetreating() && !partner.isGuarding()) {
                                if (partner.isAttacking() || partner.isMarching()) {
                                    partner.setAction(7, 2);
                                }
                            } else {
                                partner.setAction(7, 1);
                            }
                            partner.partner = this;
                            if (partner.isCommander()) {
                                partner.prepareMove();
                                return;
                            }
                            break;
                        }
                        setAction(7, isPlayerSide() ? 4 : 1);
                        hitsDone = 0;
                        prepareMove();
                        partner.setAction(7, 3);
                        waitTicks = 0;
                        partner.partner = this;
                        partner.engaged = false;
                        attackedThisTurn = true;
                        if (GameScreen.isPlayerUnit(this)) {
                            GameScreen.reserveUnits.add(partner);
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

            case 1:
                if (sprite != null) {
                    if (sprite.isDone()) {
                        if (engaged) {
                            if (GameScreen.pendingTarget == partner) {
                                GameScreen.pendingTarget = null;
                            }
                            resolveAttack(this, partner);
                            resolveClash(this, partner, true);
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

            case 2:
                if (sprite != null) {
                    if (sprite.isDone()) {
                        clash: {
                            if (engaged) {
                                if (GameScreen.pendingTarget == partner) {
                                    GameScreen.pendingTarget = null;
                                }
                                if (partner.isPlayerSide()) {
                                    resolveAttack(partner, this);
                                    resolveAttack(this, partner);
                                } else {
                                    resolveAttack(this, partner);
                                    resolveAttack(partner, this);
                                }
                                resolveClash(partner, this, false);
                                if (!GameScreen.isSameOwner(partner, this) && partner.stats[8] > 0) {
                                    break clash;
                                }
                                // the defender is gone: move into its tile
                                boolean flag3 = partner.isPlayerSide();
                                clearPath();
                                setAnimation(stats[36] + 6 + facing, -1);
                                Tile lb2 = GameScreen.getTile(partner.mapX, partner.mapY);
                                path.add(lb2);
                                waitTicks++;
                                partner = lb2.findReadyUnit();
                                if (partner == null) {
                                    if (path.size > 0) {
                                        setAction(1, 0);
                                        if (!flag3) {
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
                    if (findAttackTile() != -1) {
                        playAttackSound();
                        return;
                    }
                }
                break;

            case 3:
                if (partner != null && !partner.isInCombat()) {
                    pendingTransition = true;
                    clearPath();
                    stopMoving();
                    return;
                }
                break;

            case 4:
                hitTimer -= i;
                if (hitTimer <= 0 && hitsDone < 3) {
                    hitsDone++;
                    computeScreenRect(GameScreen.pointerRect, screenX, screenY);
                    int i1 = GameUtil.randomBetween(-10, 10);
                    int k1 = GameUtil.randomBetween(-10, 10);
                    int i2 = GameScreen.pointerRect[0] + GameScreen.pointerRect[2] / 2 + i1;
                    int k2 = GameScreen.pointerRect[1] + GameScreen.pointerRect[3] / 2 + k1;
                    partner.computeScreenRect(GameScreen.pointerRect, partner.screenX, partner.screenY);
                    int i3 = GameScreen.pointerRect[0] + GameScreen.pointerRect[2] / 2 + i1;
                    int k3 = GameScreen.pointerRect[1] + GameScreen.pointerRect[3] / 3 + k1;
                    MenuItem la = GameScreen.iconSprites[17];
                    int j3 = -1;
                    switch (GameScreen.isPlayerUnit(this) ? GameScreen.coins : GameScreen.enemyCoins) {
                    case 0:
                    case 1:
                        j3 = 0;
                        break;

                    case 2:
                        j3 = 9;
                        break;

                    case 3:
                        j3 = 3;
                        break;

                    case 4:
                    case 5:
                    case 6:
                        j3 = 6;
                        break;
                    }
                    GameScreen.addProjectile(i2, k2, i3, k3, 400, la, j3);
                    hitTimer = 50;
                    if (hitsDone == 3) {
                        hitTimer = 800;
                        playAttackSound();
                    }
                }
                if (hitsDone == 3 && hitTimer < 0) {
                    if (engaged) {
                        if (GameScreen.pendingTarget == partner) {
                            GameScreen.pendingTarget = null;
                        }
                        hitsDone = 0;
                        pendingTransition = true;
                        resolveAttack(this, partner);
                        resolveClash(this, partner, true);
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

            case 5:
                if (partner != null && partner.mapX == mapX && partner.mapY == mapY) {
                    short word0 = stats[0];
                    short word3 = partner.stats[0];
                    if (!GameScreen.canConnect(word3, word0)) {
                        clearPath();
                        stopMoving();
                        return;
                    }
                    if (GameScreen.isPlayerUnit(partner)) {
                        GameScreen.queueUnitEvent(5, this);
                    } else {
                        GameScreen.requestResource(26);
                    }
                    GameScreen.requestResource(25);
                    partner.setStat(0, word0);
                    if (partner.isScout()) {
                        Unit lc5 = partner;
                        Unit lc6 = GameScreen.findUnitAt(1, 4, 1, true);
                        lc6.setStat(0, lc5.stats[0]);
                        lc6.mapX = lc5.mapX;
                        lc6.mapY = lc5.mapY;
                        lc6.screenX = lc5.screenX;
                        lc6.screenY = lc5.screenY;
                        lc6.activate(true);
                        lc6.waitTicks = 0;
                        GameScreen.removeUnit(lc5, false, false);
                        GameScreen.placeUnit(lc6);
                        GameScreen.requestResource(3);
                    } else {
                        partner.clearTargetsAndIdle();
                        partner.waitTicks = 0;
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

        case 9:
            if (isIdle()) {
                GameScreen.pendingMoves--;
                GameScreen.registerUnit(this);
                return;
            }
            if (sprite != null && sprite.isDone()) {
                if (canSeeTarget()) {
                    GameScreen.playSound(48);
                    GameScreen.setTileState(mapX, mapY, 6, true);
                }
                GameScreen.requestResource(17);
                GameScreen.animFrames[stats[0]][stats[4]]++;
                GameScreen.animIds[stats[0]]--;
                GameScreen.removeUnit(this, false, true);
                return;
            }
            break;

        case 10:
            return;

        case 11:
            if (GameScreen.getTile(mapX, mapY).getUnitCode() != stats[0] && queuedAction != 12) {
                stopMoving();
            } else if (targetTile.speed <= 0) {
                GameScreen.placeTile(mapX, mapY, targetTile);
                int j1;
                int l1;
                if ((j1 = targetTile.level) != -1 && ((l1 = GameScreen.lookupMapIndex(j1)) == -1 || GameScreen.isSolved(l1, GameScreen.isPlayerUnit(this)))) {
                    GameScreen.refreshBoard();
                }
                pendingTransition = true;
                GameScreen.enemyUnits.add(targetTile);
                targetTile = null;
                stopMoving();
                GameScreen.requestResource(18);
            }
            hintAndSound();
            return;

        case 12: {
            Tile lb1 = GameScreen.getTile(mapX, mapY);
            switch (actionStage) {
            case 0:
                if (mapX == targetX && mapY == targetY) {
                    if (waitTicks <= 0) {
                        return;
                    }
                    if (teamBelow(lb1, destFlag) && !GameScreen.hasAdjacentFriend(lb1, this)) {
                        setAction(action, 1);
                        break;
                    }
                    if (GameScreen.findPath(path, mapX, mapY, destX, destY, -1, 0, true, 0, false)) {
                        // walk the path until a step leaves friendly cover
                        boolean unsafeStep = false;
                        int j2 = 0;
                        while (j2 < path.size) {
                            Tile lb7 = (Tile)path.elements[j2];
                            targetY = lb7.row;
                            targetX = lb7.col;
                            if (targetY == destY && targetX == destX && GameScreen.hasAdjacentFriend(lb7, this)) {
                                break;
                            }
                            if (!GameScreen.hasAdjacentFriend(lb7, this)) {
                                unsafeStep = true;
                                break;
                            }
                            j2++;
                        }
                        if (!unsafeStep) {
                            retreat();
                        }
                        path.clear();
                        break;
                    }
                    if (!teamBelow(lb1, destFlag)) {
                        retreat();
                    }
                    break;
                }
                if (GameScreen.findPath(path, mapX, mapY, targetX, targetY, stats[0], 0, true, 79, true)) {
                    queuedAction = action;
                    queuedStage = actionStage;
                    resumeMove();
                    break;
                }
                retreat();
                break;

            case 1:
                charges = 2;
                targetTile = null;
                if (lb1.isBase()) {
                    assignTarget(GameScreen.pickReplacement(lb1));
                    queuedAction = 12;
                    queuedStage = 1;
                    return;
                }
                setAnimation(stats[36] + 12, -1);
                waitTicks = 0;
                GameScreen.requestResource(20);
                setAction(12, 2);
                break;

            case 2:
                if (charges <= 0) {
                    GameScreen.setTileValue(mapX, mapY, destFlag, stats[0]);
                    setAction(action, 0);
                }
                break;

            default:
                break;
            }
            hintAndSound();
            return;
        }

        case 13:
            if (GameScreen.getTile(mapX, mapY).getUnitCode() != stats[0] && queuedAction != 12 && GameScreen.getTile(mapX, mapY).getUnitCode() != -1) {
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

        case 14: {
            switch (actionStage) {
            case 0:
                if (GameScreen.isAtTarget()) {
                    int angle = 25;
                    int dropX = -160;
                    int animation = 0;
                    GameScreen.getCellBounds(mapX, mapY, GameScreen.bounds);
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
                    GameScreen.localToScreen(dropX, 560, GameScreen.bounds);
                    int x1 = GameScreen.bounds[0];
                    int dy = GameUtil.toInt(offset - slope * x1);
                    int y1 = GameScreen.gridHeight - dy;
                    int x2 = GameUtil.toInt(GameUtil.fixedDiv(GameUtil.fixedAdd(GameUtil.abs(GameScreen.gridHeight - GameScreen.bounds[1]), offset), slope));
                    int y2 = GameScreen.bounds[1];
                    if (distanceBetween(x1, y1, endX, endY) < distanceBetween(x2, y2, endX, endY)) {
                        startX = x1;
                        startY = y1;
                    } else {
                        startX = x2;
                        startY = y2;
                    }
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
                if (progressLeft < 100) {
                    engaged = true;
                    computeScreenRect(GameScreen.pointerRect, screenX, screenY);
                    int l3 = GameScreen.pointerRect[0] + (GameScreen.pointerRect[2] << 1) / 4;
                    int k4 = GameScreen.pointerRect[1] + (GameScreen.pointerRect[3] << 1) / 4;
                    int j5 = stats[4] == 21 ? 41 : 28;
                    int l5 = stats[4] == 21 ? 2000 : 1000;
                    GameScreen.launchProjectile(l3, k4, endX, endY, l5, GameScreen.iconSprites[17], stats[13], false, j5);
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
                if (arrived && (progressLeft == 0 || !GameScreen.rectsOverlap(screenX, screenY, GameScreen.viewX, GameScreen.viewY, 240, 320) || !GameScreen.isInGrid(screenX, screenY))) {
                    setAction(9, 0);
                }
                break;

            default:
                break;
            }
            if (actionStage == 2 || actionStage == 3) {
                progressLeft -= i;
                progressLeft = GameUtil.max(progressLeft, 0);
            }
            return;
        }

        case 15: {
            if (sprite.isDone()) {
                GameScreen.addPending(36, true);
                setAnimation(3, -1);
            }
            return;
        }

        case 16: {
            progressLeft -= i;
            progressLeft = GameUtil.max(progressLeft, 0);
            screenX = GameScreen.lerp(startX, endX, travelDist - progressLeft, travelDist) + GameScreen.viewX;
            screenY = GameScreen.lerp(startY, endY, travelDist - progressLeft, travelDist) + GameScreen.viewY;
            if (progressLeft <= 0) {
                GameScreen.requestResource(37);
            }
            break;
        }

        case 17: {
            if (waitTicks > 0) {
                int j2 = waitTicks;
                boolean flag2 = true;
                Tile lb5 = nextPathTile();
                path.clear();
                for (; j2 > 0 && lb5 != null; lb5 = nextPathTile()) {
                    j2 -= lb5.drawOrder;
                    flag2 = false;
                    path.add(lb5);
                }

                if (!flag2) {
                    queuedAction = 17;
                    resumeMove();
                    return;
                }
                // pick a different wander direction for next time
                int direction;
                while ((direction = GameUtil.randomBetween(0, HEX_DIRECTIONS.length)) == wanderIndex) {
                }
                wanderIndex = direction;
                waitTicks = 0;
            }
            return;
        }

        case 18:
            return;

        default:
            break;
        }
    }

    final int getSightRange() {
        int i = stats[21];
        short word0;
        if ((word0 = stats[0]) == 0 && !isPlayerSide()) {
            i++;
        }
        if (word0 == 7 && isPlayerSide()) {
            i += 3;
        }
        return i;
    }

    private void advance(int i) {
        switch (actionStage) {
        case 0:
            setAction(1, 1);
            progressLeft = 0;
            skipFirstStep = true;
            return;

        case 1:
            progressLeft -= i;
            progressLeft = GameUtil.max(progressLeft, 0);
            if (progressLeft == 0) {
                if (!skipFirstStep) {
                    screenX = endX;
                    screenY = endY;
                } else {
                    skipFirstStep = false;
                }
                if (stats[0] == GameScreen.playerId) {
                    GameScreen.updateUnitsInRange(mapX, mapY, getSightRange());
                }
                if (!tryFollowPath()) {
                    setAnimation(stats[36] + 6 + facing, -1);
                    if (path.size == 0) {
                        if (waitTicks <= 0 && (queuedAction != 7 || queuedStage != 5)) {
                            setAction(1, 2);
                            if (GameScreen.selectedUnit == this) {
                                GameScreen.clearSelection();
                            }
                        } else {
                            setAction(1, 3);
                        }
                        if (GameScreen.isPlayerUnit(this) && isCommander() && GameScreen.selectedUnit == this && GameScreen.collectUnitsAround(this, -1, GameScreen.focusUnits)) {
                            GameScreen.refreshUnits(GameScreen.focusUnits);
                        }
                    } else {
                        setAction(1, 2);
                        if (GameScreen.selectedUnit == this) {
                            GameScreen.clearSelection();
                        }
                    }
                    if (waitTicks == 0) {
                        GameScreen.requestResource(20);
                    }
                    return;
                }
                progressLeft -= i;
                progressLeft = GameUtil.max(progressLeft, 0);
            }
            screenX = GameScreen.lerp(startX, endX, travelDist - progressLeft, travelDist);
            screenY = GameScreen.lerp(startY, endY, travelDist - progressLeft, travelDist);
            return;

        case 2:
            if (waitTicks > 0 && !tryFollowPath()) {
                setAction(1, 3);
            }
            return;

        case 3:
            if (GameScreen.isTileSettled(mapX, mapY, isCommander())) {
                clearPath();
                partner = null;
                Tile lb;
                if ((lb = GameScreen.findAdjacentResource(mapX, mapY)) != null) {
                    path.add(lb);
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

    public final void setPartner(Unit lc) {
        partner = lc;
    }

    public final boolean canAffordPath(ObjectList l1) {
        int i = waitTicks;
        for (int j = 0; j < l1.size; j++) {
            if (i <= 0) {
                return false;
            }
            i -= ((Tile)l1.elements[j]).drawOrder;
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

    private static boolean teamBelow(Tile lb, int i) {
        if (lb.team < i) {
            return true;
        } else {
            return false;
        }
    }

    private void retreat() {
        if (MenuItem.checkLicense()) {
            return;
        }
        GameScreen.stopAllPathing();
        pendingTransition = true;
        resetTargets();
        stopMoving();
    }

    private void prepareMove() {
        facing = GameScreen.getHexDistance(mapX, mapY, partner.mapX, partner.mapY);
        setAnimation(stats[36] + (engaged ? 12 : 24) + facing, 1);
    }

    private boolean canSeeTarget() {
        return GameScreen.isCellOnScreen(mapX, mapY);
    }

    private void playAttackSound() {
        if (!canSeeTarget()) {
            return;
        }
        int i = -1;
        if (isPlayerSide()) {
            switch (GameScreen.coins) {
            default:
                i = 37;
                break;

            case 0:
            case 1:
                i = 29;
                break;

            case 2:
                i = 30;
                break;

            case 3:
                i = 54;
                break;
            }
        } else {
            switch (stats[4]) {
            case 2:
                i = 32;
                break;

            case 3:
            case 5:
            case 10:
                i = 29;
                break;

            case 4:
            case 6:
            case 9:
            case 12:
                i = 46;
                break;

            case 7:
            case 13:
                i = 38;
                break;

            case 8:
            case 11:
                i = 30;
                break;

            case 14:
            case 16:
            case 17:
            case 19:
                i = 54;
                break;

            case 15:
            case 18:
                i = 35;
                break;

            case 20:
                i = 37;
                break;

            case 21:
            case 22:
                i = 56;
                break;
            }
        }
        if (i != -1) {
            GameScreen.playSound(i);
        }
    }

    private void hintAndSound() {
        if (canSeeTarget() && findAttackTile() != -1 && GameScreen.isPlayerUnit(this) && hintCount <= 3) {
            GameScreen.playSound(52);
            hintCount++;
        }
    }

    private int findAttackTile() {
        MenuItem la = sprite.getTileSet();
        int j = sprite.getFrame();
        for (int i = scanFrom; i < j; i++) {
            int k;
            if (scanSkip != (k = sprite.getTileIndex()) && la.getFrameFlags(la.getPieceDX(k, 0)) == 5) {
                return k;
            }
        }

        return -1;
    }

    private void fireVolley() {
        int i;
        if ((i = findAttackTile()) != -1) {
            MenuItem la = sprite.getTileSet();
            int j = sprite.getFrame();
            int k = la.getFrameColor(sprite.getTile(), j);
            partner.computeScreenRect(GameScreen.pointerRect, partner.screenX, partner.screenY);
            int l = partner.screenX;
            int i1 = GameScreen.pointerRect[1] + (GameScreen.pointerRect[3] >> 2);
            for (int j1 = 0; j1 < la.getFrameSize(i) && la.getFrameFlags(la.getPieceDX(i, j1)) == 5; j1++) {
                int k1 = la.getPieceDY(i, j1);
                int l1 = la.getPieceColor(i, j1);
                if ((k & 1) != 0) {
                    k1 = -k1;
                }
                if ((k & 2) != 0) {
                    l1 = -l1;
                }
                GameScreen.addProjectile(screenX + k1, screenY + l1, l, i1, 200 + j1 * 66, GameScreen.iconSprites[17], stats[13]);
            }

            playAttackSound();
        }
    }

    public final void randomizeIdle() {
        wanderIndex = GameUtil.randomBetween(0, HEX_DIRECTIONS.length);
        setAction(17, 0);
    }

    private Tile nextPathTile() {
        int i, j;
        if (path.size > 0) {
            Tile lb;
            i = (lb = (Tile)path.elements[path.size - 1]).col;
            j = lb.row;
        } else {
            i = mapX;
            j = mapY;
        }
        int k = GameUtil.randomBetween(0, 2);
        Tile lb1 = GameScreen.getCellAtOffset(i, j, HEX_DIRECTIONS[wanderIndex][k]);
        if (lb1.drawOrder >= 0 && GameScreen.matchesCellFilter(lb1, 87, stats[0])) {
            return lb1;
        }
        lb1 = GameScreen.getCellAtOffset(i, j, HEX_DIRECTIONS[wanderIndex][1 - k]);
        if (lb1.drawOrder >= 0 && GameScreen.matchesCellFilter(lb1, 87, stats[0])) {
            return lb1;
        } else {
            return null;
        }
    }

    private static final void resolveAttack(Unit lc, Unit lc1) {
        int i = GameScreen.calcAttackDamage(lc, lc1);
        if (lc1.braced) {
            i = (i * 7) / 10;
        }
        short word0 = lc1.stats[8];
        int j;
        if ((j = word0 - i) <= 0 && lc.stats[8] <= 0) {
            j = 1;
        }
        lc1.setStat(8, GameUtil.max(j, 0));
        if (j <= 0) {
            if (lc1.isPlayerSide()) {
                if (!lc.isRetreating() && !lc.isGuarding()) {
                    short word1;
                    if ((word1 = lc.stats[0]) == GameScreen.playerId) {
                        GameScreen.activeUnit = lc1;
                        GameScreen.attackingUnit = lc;
                        if (GameScreen.debugRender) {
                            GameScreen.showStatusMessage(18);
                        } else {
                            GameScreen.resolveCombat(lc1, lc);
                        }
                    } else if (word1 == 4) {
                        GameScreen.destroyCity(lc1);
                        GameScreen.renderMap(true);
                    } else {
                        GameScreen.resolveCombat(lc1, lc);
                    }
                } else {
                    lc1.setStat(8, 1);
                    if (word0 > 1) {
                        lc1.computeScreenRect(GameScreen.pointerRect, lc1.screenX, lc1.screenY);
                        String s = (new StringBuffer()).append("-").append(word0 - 1).toString();
                        GameScreen.addMessage(s, lc1.screenX, lc1.screenY - GameScreen.pointerRect[3], 1, 0);
                    }
                }
            } else {
                if (GameScreen.isPlayerUnit(lc1)) {
                    GameScreen.queueUnitEvent(4, lc1);
                }
                if (GameScreen.isPlayerUnit(lc)) {
                    if (lc.stats[0] == 2) {
                        GameScreen.killCount++;
                        GameScreen.updateScore();
                    } else if (lc.stats[0] == 9) {
                        GameScreen.gold++;
                    }
                }
            }
        } else {
            lc1.computeScreenRect(GameScreen.pointerRect, lc1.screenX, lc1.screenY);
            if (i > 0) {
                GameScreen.addMessage((new StringBuffer()).append("-").append(i).toString(), lc1.screenX, lc1.screenY - GameScreen.pointerRect[3], 1, 0);
            }
            if (GameScreen.isPlayerUnit(lc1) && lc1.isPlayerSide()) {
                GameScreen.queueUnitEvent(3, lc1);
            }
        }
        if (lc.isPlayerSide() && lc.engaged) {
            lc.attackable = false;
            GameScreen.requestResource(19);
        }
        if (lc.stats[8] <= 0 && lc1.stats[0] == 13 && !lc1.isPlayerSide()) {
            lc1.addHealth(2);
        }
    }

    public final void enterTile(Tile lb) {
        GameScreen.pendingMoves++;
        arrived = false;
        mapX = lb.col;
        mapY = lb.row;
        setAction(14, 0);
    }

    public final void startIdle() {
        setAnimation(1, 1);
        setAction(15, 0);
    }

    public final void startFlee() {
        endX = 120;
        startX = 120;
        startY = 370;
        endY = 0;
        progressLeft = travelDist = (distanceBetween(startX, startY, endX, endY) * 1500) / 100;
        setAnimation(2, -1);
        setAction(16, 0);
    }

    private static int distanceBetween(int i, int j, int k, int l) {
        return GameUtil.sqrt((k - i) * (k - i) + (l - j) * (l - j));
    }

    public final void startAction(int i) {
        setAction(i, 0);
    }

    private void setAction(int i, int j) {
        nextAction = i;
        nextStage = j;
    }

    public final void claimLoot() {
        if (waitTicks > 0) {
            Tile lb;
            GameScreen.markTileSelected(lb = GameScreen.getTile(mapX, mapY));
            waitTicks = 0;
            if (GameScreen.isPlayerUnit(this)) {
                GameScreen.lootedTiles.add(lb);
                int i = (30 * GameScreen.getScale()) / 100;
                if (stats[0] == 20) {
                    i += i / 2;
                }
                GameScreen.gold += i;
            }
        }
    }

    public final void stopMoving() {
        partner = null;
        engaged = false;
        braced = false;
        setAction(0, 0);
        if (!isIdle() && sprite != null) {
            setAnimation(stats[36] + 6 + facing, -1);
        }
        if (GameScreen.selectedUnit == this && waitTicks <= 0) {
            GameScreen.clearSelection();
        }
    }

    public final boolean tryMountOn(Unit lc) {
        if (lc.mountedOn == null && isCommander()) {
            GameScreen.requestResource(15);
            lc.mountedOn = this;
            mountedOn = lc;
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

    private boolean isMovingAction() {
        if (action != 3 && action != 4 && action != 5) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean isVeteranAction() {
        if (action == 1 && actionStage == 1) {
            return true;
        } else {
            return false;
        }
    }

    public final void setWaiting() {
        confirmed = false;
        clearPath();
        setAction(3, 0);
        setAnimation(stats[36] + 6 + facing, -1);
    }

    public final void startTrain() {
        if (waitTicks <= 0) {
            return;
        }
        targetTile = GameScreen.getTile(mapX, mapY);
        targetTile.spriteId = 3;
        setAction(13, 0);
        setAnimation(stats[36] + 12, -1);
        waitTicks = 0;
        GameScreen.requestResource(20);
    }

    public final void assignTarget(Tile lb) {
        if (MenuItem.checkExpiry()) {
            return;
        }
        if (waitTicks <= 0) {
            return;
        }
        targetTile = lb;
        setAction(11, 0);
        setAnimation(stats[36] + 12, -1);
        waitTicks = 0;
        GameScreen.requestResource(20);
    }

    public final void setTarget(int i, int j, int k, int l, int i1) {
        if (MenuItem.checkExpiry()) {
            return;
        }
        targetX = i;
        targetY = j;
        destX = k;
        destY = l;
        destFlag = i1;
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

    public final boolean isPlayerSide() {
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

    public final boolean isSameTile(Unit lc) {
        if (mapX == lc.mapX && mapY == lc.mapY) {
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

    public final void tryAttackLock(Unit lc) {
        if (MenuItem.checkExpiry()) {
            return;
        }
        if (waitTicks > 0 && isCommander()) {
            partner = lc;
            waitTicks = 0;
            hitTimer = 0;
            attackable = false;
            engaged = true;
            GameScreen.requestResource(20);
            setAction(7, 0);
            return;
        }
    }

    public final boolean canBlock(ObjectList l1) {
        int i = waitTicks;
        Tile lb = (Tile)l1.elements[l1.size - 1];
        boolean flag = false;
        Unit lc = lb.firstUnit();
        boolean flag1 = true;
        if (isCommander()) {
            for (; lc != null; lc = lb.nextUnit()) {
                if (!GameScreen.isSameOwner(this, lc)) {
                    flag = true;
                    l1.remove(lb);
                    break;
                }
            }

        }
        for (int j = 0; j < l1.size; j++) {
            Tile lb1 = (Tile)l1.elements[j];
            if (i <= 0) {
                break;
            }
            i -= lb1.drawOrder;
            int k = lb1.copyUnitsFrom(GameScreen.focusUnits);
            for (int i1 = 0; i1 < k; i1++) {
                Unit lc1 = (Unit)GameScreen.focusUnits.elements[i1];
                if (i <= 0 || j == l1.size - 1) {
                    if (isCommander() && lc1.isCommander() && (!lc1.isPlayerSide() || lc1.isPlayerSide() && !GameScreen.isSameOwner(this, lc1) && j != l1.size - 1) && lc1.stats[8] > 0) {
                        flag1 = false;
                        break;
                    }
                    if (isDefensive() && (lc1.isDefensive() || !GameScreen.isSameOwner(this, lc1))) {
                        flag1 = false;
                        break;
                    }
                }
            }

        }

        if (flag) {
            l1.add(lb);
        }
        return flag1;
    }

    public final Unit spawnClone() {
        Unit lc = GameScreen.findUnitAt(0, 4, 0, true);
        lc.setStat(7, GameScreen.nextFreeId(stats[0]));
        lc.setStat(0, stats[0]);
        lc.mapX = mapX;
        lc.mapY = mapY;
        lc.screenX = screenX;
        lc.screenY = screenY;
        lc.setLeader(GameScreen.countUnitsOfOwner(stats[0]) == 0);
        lc.activate(true);
        if (GameScreen.isPlayerUnit(lc)) {
            GameScreen.updateUnitsInRange(mapX, mapY, lc.getSightRange());
            GameScreen.refreshUnit(lc);
        }
        GameScreen.removeUnit(this, false, false);
        GameScreen.placeUnit(lc);
        GameScreen.requestResource(14);
        GameScreen.requestResource(3);
        GameScreen.mapDirty = true;
        GameScreen.renderMap(false);
        GameScreen.updateTileArea(mapX, mapY, 2);
        GameScreen.refreshBoard();
        if (GameScreen.isPlayerUnit(lc)) {
            GameScreen.updateBonuses();
            GameScreen.refreshAll(false, true);
            GameScreen.refreshMenuPanel();
        }
        Tile lb;
        for (Unit lc1 = (lb = GameScreen.getTile(mapX, mapY)).firstUnit(); lc1 != null; lc1 = lb.nextUnit()) {
            if (lc1.action == 5) {
                lc1.tryMountOn(lc);
                break;
            }
        }

        return lc;
    }

    public final void stepBackAll() {
        int i = 0;
        int j = stats[10];
        do {
            if (i >= j || path.size <= 0) {
                break;
            }
            path.removeAt(path.size - 1);
            i++;
        } while (true);
        queuedAction = 7;
        queuedStage = 0;
        engaged = true;
        if (!resumeMove()) {
            setAction(1, 3);
        }
    }

    public final void engage() {
        queuedAction = 7;
        queuedStage = 5;
        if (!resumeMove()) {
            setAction(1, 3);
        }
    }

    public final boolean resumeMove() {
        if (path.size > 0) {
            pendingTransition = false;
            setAction(1, 0);
            return true;
        } else {
            return false;
        }
    }

    private boolean tryFollowPath() {
        if (path.size <= 0 || waitTicks <= 0) {
            return false;
        }
        // check whether some step of the path can still be entered this turn
        int i = waitTicks;
        boolean flag = false;
        for (int jNew = 0; jNew < path.size; jNew++) {
            Tile lb = (Tile)path.elements[jNew];
            int k = lb.copyUnitsFrom(GameScreen.focusUnits);
            short word0 = stats[0];
            short word1 = lb.unit != null ? lb.unit.stats[0] : -1;
            if (word1 != -1 && word0 != word1 && !GameScreen.canConnect(word0, word1)) {
                break;
            }
            if (k == 0 && i > 0) {
                flag = true;
                break;
            }
            if (k > 0 && i > 0) {
                boolean flag1 = true;
                for (int i1 = 0; i1 < k; i1++) {
                    Unit lc = (Unit)GameScreen.focusUnits.elements[i1];
                    if (flag1 && isCommander() && lc.isCommander() && (!lc.isPlayerSide() || lc.isPlayerSide() && !GameScreen.isSameOwner(this, lc)) && lc.stats[8] > 0) {
                        flag1 = false;
                    }
                    if (flag1 && !isCommander() && !lc.isCommander()) {
                        flag1 = false;
                    }
                    if (flag1 && (isDefensive() || isCommander() && partner == null && lc.isDefensive()) && !GameScreen.isSameOwner(this, lc)) {
                        flag1 = false;
                    }
                }

                if (flag1) {
                    flag = true;
                    break;
                }
            }
            i -= lb.drawOrder;
        }
        if (flag) {
            Tile lb1 = (Tile)path.elements[0];
            path.removeAt(0);
            waitTicks -= lb1.drawOrder;
            waitTicks = GameUtil.max(waitTicks, 0);
            short word2;
            if (!GameScreen.isPlayerUnit(this) && !GameScreen.isCellOnScreen(mapX, mapY) && !GameScreen.isCellOnScreen(lb1.col, lb1.row)) {
                word2 = 10;
            } else if ((word2 = stats[54]) == 0) {
                word2 = 300;
            }
            int fromX = mapX;
            int fromY = mapY;
            int toX = lb1.col;
            int toY = lb1.row;
            targetTile = null;
            if (fromY != toY || fromX != toX) {
                GameScreen.getTile(mapX, mapY).removeUnit(this);
                if (isMovingFrame(frame)) {
                    GameScreen.markTileDirty(mapX, mapY);
                    if (waitTicks > 0 && (GameScreen.selectedUnit == this || GameScreen.isCellOnScreen(fromX, fromY) || GameScreen.isCellOnScreen(toX, toY))) {
                        int l3 = 34;
                        switch (stats[4]) {
                        case 5:
                            l3 = 49;
                            break;

                        case 6:
                        case 7:
                        case 12:
                            l3 = 36;
                            break;

                        case 16:
                        case 18:
                        case 19:
                        case 20:
                            l3 = 33;
                            break;
                        }
                        GameScreen.playMoveSound(l3);
                    }
                }
                mapY = toY;
                mapX = toX;
                GameScreen.getTile(mapX, mapY).addUnit(this);
                GameScreen.requestResource(3);
                startX = GameScreen.cellPixelX(fromX, fromY);
                startY = GameScreen.rowPixelY(fromX);
                endX = GameScreen.cellPixelX(toX, toY);
                endY = GameScreen.rowPixelY(toX);
                travelDist = word2;
                progressLeft = word2;
                facing = GameScreen.getHexDistance(fromX, fromY, toX, toY);
                if (sprite.getTile() != facing) {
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

    public final void computeScreenRect(short aword0[], int i, int j) {
        MenuItem la = sprite == null ? GameScreen.iconSprites[type] : sprite.getTileSet();
        int k = 0;
        int l = 0;
        if (sprite != null) {
            k = sprite.getTileSet().getPieceIndex(sprite.getTile(), 0);
            l = la.getFrameColor(sprite.getTile(), 0);
        }
        if (la.getPieceCount(k) > 0) {
            la.getFrameBounds(k, 0, GameScreen.bounds, l);
            GameScreen.bounds[0] += i;
            GameScreen.bounds[1] += j;
        } else {
            la.measureBounds(GameScreen.bounds, k, i, j, l);
            GameScreen.bounds[2] -= GameScreen.bounds[0];
            GameScreen.bounds[3] -= GameScreen.bounds[1];
        }
        aword0[0] = (short)GameScreen.bounds[0];
        aword0[1] = (short)GameScreen.bounds[1];
        aword0[2] = (short)GameScreen.bounds[2];
        aword0[3] = (short)GameScreen.bounds[3];
    }

    public final boolean isArtillery() {
        if (kind == 3 && stats[4] == 25) {
            return true;
        } else {
            return false;
        }
    }

    public final void updateStage() {
        switch (kind) {
        case 0:
            if (stats[8] < stats[9]) {
                addHealth(1);
            }
            break;

        case 1:
            if (waitTicks > 0 && stats[8] < stats[9]) {
                Tile lb;
                if ((lb = GameScreen.getTile(mapX, mapY)).getUnitCode() == stats[0]) {
                    if (GameScreen.hasHealingBonus(lb)) {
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

    public final void tickStage() {
        attackedThisTurn = false;
        switch (kind) {
        default:
            break;

        case 0:
            waitTicks = 100;
            applyTurnEffects(true);
            if (carried != null) {
                carried.currentHealth -= stats[14];
                if (carried.currentHealth <= 0) {
                    carried.currentHealth = -1;
                    onHitBy(carried);
                    if (GameScreen.isPlayerUnit(carried) && carried.kind == 1) {
                        GameScreen.playSound(59);
                        if (!carried.isIdle()) {
                            GameScreen.queueUnitEvent(6, carried);
                        }
                    }
                    carried = null;
                    attachState = ATTACH_NONE;
                }
            }
            break;

        case 1:
            waitTicks = stats[32];
            if (confirmed && action == 3) {
                stopMoving();
            }
            if (action == 13 && targetTile != null) {
                targetTile.spriteId--;
                if (targetTile.spriteId > 0) {
                    waitTicks = 0;
                }
            }
            if (action == 11 && targetTile != null) {
                targetTile.speed--;
                if (targetTile.speed > 0) {
                    waitTicks = 0;
                }
            }
            if (action == 12 && actionStage == 2) {
                charges--;
                if (charges > 0) {
                    waitTicks = 0;
                }
            }
            tickCount = 0;
            if (action == 6) {
                GameScreen.focusUnits.clear();
                GameScreen.collectCells(mapX, mapY, GameScreen.candidateList, stats[21]);
                for (int i = 0; i < GameScreen.candidateList.size; i++) {
                    ((Tile)GameScreen.candidateList.elements[i]).copyUnitsFrom(GameScreen.focusUnits);
                    for (int j = 0; j < GameScreen.focusUnits.size; j++) {
                        Unit lc = (Unit)GameScreen.focusUnits.elements[j];
                        if (GameScreen.canConnect(stats[0], lc.stats[0])) {
                            stopMoving();
                            return;
                        }
                    }

                }

            }
            if (action == 18) {
                GameScreen.collectCells(mapX, mapY, GameScreen.candidateList, stats[21] + 1);
                for (int k = 0; k < GameScreen.candidateList.size; k++) {
                    ((Tile)GameScreen.candidateList.elements[k]).copyUnitsFrom(GameScreen.focusUnits);
                    for (int l = 0; l < GameScreen.focusUnits.size; l++) {
                        Unit lc1 = (Unit)GameScreen.focusUnits.elements[l];
                        if (GameScreen.isSameRegion(this, lc1) || lc1.isAttacking() || lc1.isMarching()) {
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

    private void addHealth(int i) {
        setStat(8, GameUtil.min(stats[8] + i, stats[9]));
        computeScreenRect(GameScreen.pointerRect, screenX, screenY);
        GameScreen.addMessage((new StringBuffer()).append("+").append(i).toString(), screenX, screenY - GameScreen.pointerRect[3], 2, 500);
    }

    public final void onHitBy(Unit lc) {
        if (MenuItem.checkExpiry()) {
            return;
        }
        short word0 = lc.stats[4];
        if (lc.kind == 1) {
            if (lc.isCommander()) {
                if (hasFlag(4)) {
                    lc.raiseLevel(1);
                }
                if (hasFlag(12)) {
                    lc.raiseLevel(1);
                }
            }
            GameScreen.deployUnit(lc, stats[0], mapX, mapY);
            if (lc.isSiege()) {
                GameScreen.addSiegeUnit(lc);
            }
        } else if (lc.kind == 3) {
            lc.setStat(0, stats[0]);
            setFlag(word0, 2);
            addGuardBonus(word0);
            if (GameScreen.isPlayerUnit(this)) {
                GameScreen.playSound(47);
            }
        }
        GameScreen.requestResource(16);
        GameScreen.pendingRemovals.add(lc);
        stopMoving();
    }

    public final boolean isLeader() {
        if (stats[30] == 1) {
            return true;
        } else {
            return false;
        }
    }

    public final void setLeader(boolean flag) {
        setStat(30, flag ? 1 : 0);
        String s = flag ? "*" : "";
        label = (new StringBuffer()).append(s).append(" ").append(GameUtil.formatNumber(stats[7])).toString();
    }

    private void addGuardBonus(int i) {
        if (MenuItem.checkLicense()) {
            return;
        }
        Unit lc = GameScreen.findUnitAt(3, 4, i, false);
        addStat(40, lc.stats[40]);
        addStat(41, lc.stats[41]);
        addStat(42, lc.stats[42]);
        addStat(43, lc.stats[43]);
        addStat(44, lc.stats[44]);
        addStat(45, lc.stats[45]);
        addStat(46, lc.stats[46]);
        addStat(47, lc.stats[47]);
        addStat(49, lc.stats[49]);
        addStat(50, lc.stats[50]);
        addStat(51, lc.stats[51]);
        addStat(52, lc.stats[52]);
        addStat(48, lc.stats[48]);
    }

    final void applyTurnEffects(boolean flag) {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        if (isLeader()) {
            setStat(15, 3);
            setStat(23, GameScreen.layoutH);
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
        addStat(14, GameScreen.layoutX);
        setStat(18, GameScreen.cursorX);
        for (int i1 = 0; i1 < GameScreen.mapRows; i1++) {
            for (int j1 = 0; j1 < GameScreen.columns; j1++) {
                Tile lb = GameScreen.cells[i1][j1];
                if (lb.unit == this) {
                    addStat(14, lb.getEnergy());
                    addStat(18, lb.getHp());
                    addStat(15, lb.getMana());
                    if (GameScreen.isPlayerUnit(this) && GameScreen.isUnlocked(5) && lb.isSpecial()) {
                        addStat(23, 1);
                    }
                    if (lb.angle != -1 && GameScreen.isSolved(lb.angle, GameScreen.isPlayerUnit(this))) {
                        addStat(14, lb.reloadTime);
                        addStat(18, lb.ammo);
                        addStat(15, lb.shots);
                    }
                }
            }

        }

        short k1 = stats[1];
        for (int l1 = 0; l1 < flags.length; l1++) {
            if (hasFlag(l1)) {
                Unit lc = GameScreen.findUnitAt(3, 4, l1, false);
                addStat(14, lc.stats[51]);
                addStat(18, lc.stats[41]);
                addStat(15, lc.stats[49]);
                addStat(19, lc.stats[44]);
                addStat(20, lc.stats[44]);
                addStat(2, lc.stats[47]);
                addStat(23, (k1 * lc.stats[42]) / 10);
                k += lc.stats[45];
                l += lc.stats[43];
                j += lc.stats[52];
            }
        }

        if (GameScreen.isPlayerUnit(this)) {
            if (GameScreen.isUnlocked(5) && GameScreen.bonusState >= 0) {
                l += 15;
            }
            if (GameScreen.isUnlocked(0)) {
                addStat(18, 2);
                if (isLeader()) {
                    addStat(19, 5);
                }
            }
            if (GameScreen.isUnlocked(2)) {
                addStat(15, 3);
                if (isLeader()) {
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
            if (GameScreen.isUnlocked(9) && isLeader()) {
                i += 25;
            }
        }
        i += stats[50];
        int j2;
        if ((j2 = stats[1] - stats[27]) > 0) {
            addStat(14, j2);
        }
        addStat(23, k1);
        if (stats[0] == 3) {
            l += 10;
        }
        if (hasLeader()) {
            int i2 = (stats[1] * 12) / 10 + (leader.stats[1] * 30) / 100;
            if (stats[0] == 1) {
                i2++;
            }
            setStat(16, i2);
        }
        if (stats[0] == 19 && isLeader()) {
            addStatPercent(18, 50);
        }
        if (flag) {
            addStat(24, getBonusRange());
        }
        if (GameScreen.isPlayerUnit(this)) {
            if (GameScreen.queuedCount == 1) {
                j += 25;
            } else if (GameScreen.queuedCount == 3) {
                j -= 50;
            }
        }
        if (flag && stats[24] >= stats[25]) {
            if (GameScreen.isPlayerUnit(this)) {
                GameScreen.requestResource(13);
            }
            int carry = (getMaxMorale() * stats[48]) / 100;
            addStat(24, -stats[25] + carry);
            addStat(1, 1);
            setStat(25, getMaxMorale());
        }
        if (stats[24] < 0) {
            addStat(1, -1);
            int l2 = GameScreen.isPlayerUnit(this) ? 0 : 1;
            GameScreen.counts[l2]++;
            setStat(25, getMaxMorale());
            setStat(24, 0);
            if (GameScreen.isPlayerUnit(this)) {
                GameScreen.queueUnitEvent(11, this);
            }
        }
        int k2 = getRetreatThreshold();
        if (stats[20] >= k2) {
            addStat(20, -k2);
            GameScreen.moveToBestCell(this);
        }
        addStatPercent(15, i);
        addStatPercent(19, k);
        addStatPercent(20, k);
        addStatPercent(23, l);
        addStatPercent(12, 0);
        addStatPercent(14, j);
        if (attachState == ATTACH_MINE) {
            addStat(23, (stats[14] * 5) / 100);
        }
        if (attachState == ATTACH_TOWER) {
            addStat(15, (stats[14] * 5) / 100);
        }
        if (stats[23] > 999) {
            setStat(23, 999);
        }
    }

    public final int getMaxMorale() {
        if (MenuItem.checkLicense()) {
            return 0;
        }
        int i;
        if ((i = stats[1] - 1) >= GameScreen.moveCostTable.length) {
            i = GameScreen.moveCostTable.length - 1;
        }
        int j = (GameScreen.moveCostTable[i] * 100) / GameScreen.getScale();
        if (stats[0] == 11) {
            j -= j / 4;
        }
        return j;
    }

    public final int getRetreatThreshold() {
        int i;
        if ((i = stats[27] - 7) < 0) {
            i = 0;
        } else if (i >= GameScreen.bonusTable.length) {
            i = GameScreen.bonusTable.length - 1;
        }
        return (GameScreen.bonusTable[i] * 100) / GameScreen.getScale();
    }

    public final boolean hasFlag(int i) {
        if (flags[i] == 2) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean hasGrantedFlag(int i) {
        if (MenuItem.checkExpiry()) {
            return false;
        }
        if (flags[i] == 1) {
            return true;
        } else {
            return false;
        }
    }

    public final void setFlag(int i, int j) {
        flags[i] = (byte)j;
    }

    public final void setEffect(int i, int j) {
        hasEffect[i] = (byte)j;
    }

    public final int getEffectFor(Unit lc) {
        return hasEffect[lc.stats[4]];
    }

    public final boolean isEffectOn(int i) {
        if (hasEffect[i] == 1) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isFlagSet(int i, int j) {
        if (i == 1) {
            if (hasEffect[j] == 3) {
                return true;
            } else {
                return false;
            }
        }
        if (flags[j] == 3) {
            return true;
        } else {
            return false;
        }
    }

    public final int getBonusRange() {
        int i = stats[18] - 2 * stats[1];
        if (GameScreen.isPlayerUnit(this)) {
            if (GameScreen.queuedCount == 2) {
                i /= 4;
            } else if ((GameScreen.queuedCount == 3 || GameScreen.queuedCount == 4) && i > 0) {
                i = 0;
            }
        }
        return i;
    }

    public final int getRangeStep() {
        int i;
        if ((i = getBonusRange()) == 0) {
            return -1;
        } else {
            return GameScreen.ceilDiv(stats[25] - stats[24], i);
        }
    }

    public final boolean isActive() {
        if (MenuItem.checkExpiry()) {
            return false;
        }
        if (isMovingAction() || waitTicks == 0 && (action == 0 || action == 1 && actionStage == 2 || action == 11 || action == 12 || action == 13) || carried != null) {
            return true;
        } else {
            return false;
        }
    }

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

    public final boolean isSkirmishing() {
        if (action == 14 && actionStage != 0 && actionStage != 1) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean needsPathing() {
        if (!isMovingAction() && queuedAction != 17 && (action == 0 && nextAction == 0 || action == 1 && actionStage == 2 && path.size == 0) && path.size <= 0 && destY == -1 && attachState == ATTACH_NONE) {
            return false;
        } else {
            return true;
        }
    }

    public final void startAttack(int i, int j) {
        attachCommander(GameScreen.findUnitAt(i, 4, j, false));
    }

    public final void attachCommander(Unit lc) {
        if (lc == null) {
            return;
        }
        carried = lc.copy();
        attachState = ATTACH_STACKED_TROOPS;
        carried.currentHealth = carried.getMaxHealth();
        if (carried.stats[35] != -1) {
            GameScreen.notifyPlayer(stats[0]);
        }
    }

    public final void detachCommander() {
        onHitBy(carried);
        carried = null;
        attachState = ATTACH_NONE;
    }

    public final int getHealthPercent() {
        if (carried == null) {
            return 100;
        }
        int jNew = carried.getMaxHealth();
        return ((jNew - carried.getCurrentHealth()) * 100) / jNew;
    }

    public final int getMaxHealth() {
        int i = (stats[5] * 100) / GameScreen.getScale();
        if (kind == 3 && GameScreen.playerId == 17) {
            i -= (i * 25) / 100;
        }
        return i;
    }

    public final int getCurrentHealth() {
        if (currentHealth != -1) {
            return currentHealth;
        } else {
            return getMaxHealth();
        }
    }

    public final String toString() {
        String s;
        if (kind == 0) {
            s = (new StringBuffer()).append("< City: ").append(GameUtil.formatNumber(stats[7])).append(" >").toString();
        } else if (kind == 1) {
            s = (new StringBuffer()).append("< Unit: ").append(GameScreen.getUnitIcon(stats[0])).append("'s ").append(GameUtil.formatNumber(844 + stats[4])).append("(").append(mapX).append(", ").append(mapY).append(") >").toString();
        } else {
            s = (new StringBuffer()).append("< Unit: ").append(GameUtil.formatNumber(1026 + stats[4])).append(">").toString();
        }
        return s;
    }
}
