/*
 * Runs one game on a hex map and keeps all of it in static fields. init reads sprite sheets from
 * resource "/0", rule tables, templates, the map and starting units from "/1", and sounds from
 * "/2", then builds every cell from a template copy. Each frame, updateFrame handles a key on the
 * player's turn, updates units, removes deferred units, advances animations, projectiles and
 * messages, rebuilds touched cells, shows pending events and scrolls. Whenever it is not the
 * player's turn, updateFrame ends that turn, so each other player's turn lasts one frame. Methods
 * that change cells call markTileDirty or updateTileArea, and paintFrame reads and resets those
 * marks to choose between redrawing one cell and invalidating the whole background layer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game on the hex map: the map cells, the players' units and cities, their rules and tables,
 * loading, the frame (units, animations, layout sequences, background layer), the keys on the map
 * and the turn.
 *
 * Map cells are cells[x][y]: x is the row (a unit's mapX, a cell's col), y the column (a unit's
 * mapY, a cell's row); odd rows are shifted half a cell to the right. Directions 0 to 5 are west,
 * north-west, north-east, east, south-east and south-west, the order of Tile.buildEntries.
 */
final class GameScreen extends GameBase {
    /**
     * Pixel width of a cell; an odd row is drawn 15 pixels (half of this) further right than an
     * even row.
     */
    private static final int CELL_WIDTH = 30;
    /**
     * Vertical pixel distance between row centres; rowPixelY and the pixel height of the grid are
     * built on it.
     */
    private static final int ROW_HEIGHT = 22;
    /**
     * View size in pixels; scroll targets subtract half of it so the target cell or unit ends up
     * in the middle of the screen.
     */
    private static final int VIEW_WIDTH = 240;
    private static final int VIEW_HEIGHT = 320;
    /**
     * Largest number of pixels the view moves towards its target on each axis in one frame.
     */
    private static final int SCROLL_STEP = 10;

    // keys: directions move the cursor, FIRE selects or moves; the soft key ends the turn
    private static final int KEY_END_TURN = -6;
    // unit orders on the keys 1 to 9, 0, * and #
    private static final int[] ORDER_KEYS = {
        Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6,
        Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_POUND
    };
    /**
     * Offsets added to a cell's x (row) for directions 0 to 5; the y offset depends on the parity
     * of the starting row and comes from the next two tables. Example: from even row cell (2,5),
     * direction 1 gives (1,4); from odd row cell (1,4), direction 1 gives (0,4).
     */
    private static final int[] DIRECTION_X = {0, -1, -1, 0, 1, 1};
    private static final int[] DIRECTION_Y_EVEN = {-1, -1, 0, 1, 0, -1};
    private static final int[] DIRECTION_Y_ODD = {-1, 0, 1, 1, 1, 0};
    /**
     * Pixel offsets from a cell's centre to each neighbour's centre, used by getDirection as
     * direction vectors; 15 and 22 are half a cell and one row.
     */
    private static final int[] DIRECTION_DX = {-30, -15, 15, 30, 15, -15};
    private static final int[] DIRECTION_DY = {0, -22, -22, 0, 22, 22};

    // cell filter bits of matchesCellFilter
    private static final int FILTER_PASSABLE = 1;
    private static final int FILTER_VISIBLE = 2;
    private static final int FILTER_EXPLORED = 4;
    private static final int FILTER_NOT_FOREIGN = 8;
    private static final int FILTER_NO_ENEMY = 16;
    private static final int FILTER_INSIDE = 64;

    // Tile.flags bit of a cell holding a city
    private static final int CELL_CITY = 2;

    // the map
    static Tile[][] cells;
    /**
     * Size of the first index of cells; set from the map table.
     */
    static int mapRows;
    static int columns;
    /**
     * Pixel height of the grid, mapRows times ROW_HEIGHT; sizes the background layer and bounds
     * isInGrid.
     */
    static int gridHeight;
    /**
     * World pixel at the screen's top-left corner; toLocalX and toLocalY subtract it.
     */
    static int viewX;
    static int viewY;
    /**
     * Where scrollStep moves the view to, at most SCROLL_STEP pixels per frame.
     */
    private static int scrollTargetX;
    private static int scrollTargetY;
    /**
     * Cursor cell: cursorRow is the first index (x) and cursorCol the second (y) into cells.
     */
    static int cursorRow;
    static int cursorCol;
    /**
     * Prototypes placed on the map as copies; a map value and a cell's workResult are indexes into
     * this array.
     */
    private static Tile[] tileTemplates;
    /**
     * Prototypes copied by deployUnit and searched by findTemplate, in the order of the data
     * table.
     */
    private static Unit[] unitTemplates;
    /**
     * Indexed by resource number; getResourceTech range-checks the index and gives -1 outside it.
     */
    private static int[] resourceTechs;

    // rules read from the data: the food a city starts each turn with, the size of a new city, the
    // production a city adds, the science of the capital
    static int cityBaseFood;
    static int newCitySize;
    static int cityBaseProduction;
    static int capitalScience;
    static int era;
    static int enemyEra;
    static int government;
    static int bonusState;
    /**
     * Read from the rules table and only handed out by getCostScale.
     */
    private static int costScale;
    /**
     * Row 0 is the player, row 1 every other player; filled from an interleaved table in init.
     */
    private static boolean[][] knownTechs;
    private static boolean[] unlocked;
    /**
     * Two values per owner: a type at owner*2 and a value at owner*2+1.
     */
    private static int[] raceTable;
    /**
     * Read by getTableValue; entry 0 is the unit a city produces on order 1.
     */
    private static int[] orderTable;
    static int[] veteranLevels;
    static int[] growthFood;
    static int[] landGrowthCost;
    static int[] cityDefenceByEra;
    static int[] cityDefencePercent;
    static short[] initialCityFlags;

    // players and score
    static int playerId;
    /**
     * Owner whose turn it is; keys are handled only while it equals playerId.
     */
    static int turnPlayerId;
    /**
     * Turns wrap around modulo this count.
     */
    private static int playerCount;
    static int gold;
    static int killCount;
    static int pendingMoves;
    /**
     * One row of 64 counters per player, allocated in init once playerCount is known.
     */
    static short[][] losses;
    /**
     * Non-city units per owner, increased by placeUnit.
     */
    static int[] unitCounts;
    static int[] starvations = new int[2];
    /**
     * Set when an owner loses its last city; from then on keys are ignored.
     */
    static boolean gameEnded;

    // units and lists
    static ObjectList units;
    static ObjectList focusUnits;
    /**
     * Units redrawn at the next frame and then cleared.
     */
    static ObjectList hitUnits;
    /**
     * Cells whose draw lists updateFrame rebuilds with radius 1 and then clears, together with
     * lootedTiles.
     */
    static ObjectList workedTiles;
    /**
     * Units to remove after the frame's unit updates, so removing one does not disturb the loop
     * over units.
     */
    static ObjectList pendingRemovals;
    static ObjectList lootedTiles;
    /**
     * Shared scratch list overwritten by collectTiles in assignTerrainRegion, growCityLand and
     * exploreAround; a caller must not rely on its contents across those calls.
     */
    static ObjectList candidateList;
    /**
     * The unit or city chosen with FIRE; number keys give their orders to it.
     */
    static Unit selectedUnit;
    static Unit focusUnit;
    /**
     * Unit that runCommand gives orders to.
     */
    static Unit currentUnit;
    static Unit activeUnit;
    static Unit attackingUnit;
    static Unit pendingTarget;

    // scratch rectangles
    static int[] bounds = new int[4];
    static short[] unitRect = new short[4];
    /**
     * Filled by TileMapView.getDirtyBounds; paintFrame treats a first value still at
     * Integer.MAX_VALUE as nothing to repaint.
     */
    private static int[] dirtyBounds = new int[4];

    // sprites, images and animation players
    static MenuItem[] mapSprites;
    static MenuItem[] uiSprites;
    static Image[] overviewImages;
    static Image[] tintedImages;
    /**
     * Entries 2 to 4 are looping animations made in init; entries 0 and 1 stay null.
     */
    static TileMapView[] effectSlots;
    /**
     * Loops animation 5; addSiegeUnit restarts it.
     */
    static TileMapView siegeAnimation;

    // screen state read by the layouts
    static int currentScreen;
    static int subState;
    static int activeLayout;
    static int selectedIndex;
    static boolean lowDetail;
    static boolean skipFlag;
    static int[] uncachedStates = new int[0];
    /**
     * Graphics of a 32 by 32 image created in init.
     */
    static Graphics frameGraphics;
    /**
     * Forces paintFrame to invalidate the whole background layer once; refreshBoard and renderMap
     * set it.
     */
    static boolean mapDirty;
    static boolean askOnCapture;

    // events, background redraw, projectiles and floating messages
    private static boolean[] pending = new boolean[64];
    /**
     * Number of markTileDirty calls since the last paint; only the last marked cell is kept in
     * dirtyX and dirtyY, which suffices because a lone cell is redrawn only when the count is
     * exactly 1.
     */
    private static int dirtyCells;
    private static int dirtyX;
    private static int dirtyY;
    /**
     * Set when the view moved since the last paint; a moved view needs the whole layer
     * invalidated.
     */
    private static boolean viewMoved;
    /**
     * Each entry is Object[]{int[9] state, sprite}; launchProjectile describes the state.
     */
    private static ObjectList projectiles;
    /**
     * Each entry is Object[]{text, int[]{x, y, style, delay}}; the delay counts down and past zero
     * times the display.
     */
    private static ObjectList messages;
    /**
     * Static, so it stays true for later GameScreen objects and the layouts are indexed only once.
     */
    private static boolean layoutsLoaded;

    GameScreen(GloftCIVI midlet, Display display) {
        super(midlet, display);
    }

    // --- loading ---

    final void init() {
        // The lists are recreated on every init, so a new game starts with no units, projectiles
        // or messages.
        units = new ObjectList();
        focusUnits = new ObjectList();
        hitUnits = new ObjectList();
        workedTiles = new ObjectList();
        pendingRemovals = new ObjectList();
        lootedTiles = new ObjectList();
        candidateList = new ObjectList();
        projectiles = new ObjectList();
        messages = new ObjectList();
        // the layouts stay loaded for the whole run: loadLayouts indexes only layouts not loaded yet
        if (!layoutsLoaded) {
            loadLayouts();
            layoutsLoaded = true;
        }
        // the cached background of the status bar (layout 19) at the top of the screen
        setCacheImage(Image.createImage(VIEW_WIDTH, 24));
        // A small off-screen image's Graphics kept for drawing outside the screen.
        frameGraphics = Image.createImage(32, 32).getGraphics();

        // Entries 0 to 6 of resource "/0" are frame data for seven sheets; endLoad closes it
        // before "/1" is opened.
        openResource("/0");
        MenuItem[] sheets = new MenuItem[7];
        for (int i = 0; i < sheets.length; i++) {
            sheets[i] = new MenuItem();
            sheets[i].loadFrames(loadResource(i), 0);
        }
        endLoad();

        openResource("/1");
        // The rules table must hold at least 11 values, read by position into the fields below.
        int[] rules = table(0);
        playerId = rules[0];
        playerCount = rules[1];
        cityBaseFood = rules[2];
        newCitySize = rules[3];
        cityBaseProduction = rules[4];
        capitalScience = rules[5];
        era = rules[6];
        enemyEra = rules[7];
        government = rules[8];
        bonusState = rules[9];
        costScale = rules[10];
        veteranLevels = table(1);
        growthFood = table(2);
        landGrowthCost = table(3);
        cityDefenceByEra = table(4);
        cityDefencePercent = table(5);
        // Table 6 is narrowed to shorts for initialCityFlags.
        int[] codes = table(6);
        initialCityFlags = new short[codes.length];
        for (int i = 0; i < codes.length; i++) {
            initialCityFlags[i] = (short) codes[i];
        }
        resourceTechs = table(7);
        // Even entries are the player's knowledge and odd entries the others': known = {1, 0, 0,
        // 1} means the player knows tech 0 and the others know tech 1.
        int[] known = table(8);
        knownTechs = new boolean[2][known.length >> 1];
        for (int i = 0; i < known.length; i++) {
            knownTechs[i & 1][i >> 1] = known[i] != 0;
        }
        int[] bonuses = table(9);
        unlocked = new boolean[bonuses.length];
        for (int i = 0; i < bonuses.length; i++) {
            unlocked[i] = bonuses[i] != 0;
        }
        raceTable = table(10);
        orderTable = table(11);
        loadTileTemplates(table(12));
        loadUnitTemplates(table(13));
        // The map, starting units and font table are kept in arrays because they are used only
        // after this resource is closed.
        int[] map = table(14);
        int[] start = table(15);
        int[] fontTable = table(16);
        // Each slot table maps a slot to one of the seven sheets, so the same sheet may fill
        // several slots.
        mapSprites = slots(sheets, table(17));
        uiSprites = slots(sheets, table(18));
        sprites = slots(sheets, table(19));
        endLoad();

        // The font table is narrowed to shorts and given to sheet 6, the only font.
        short[] charMap = new short[fontTable.length];
        for (int i = 0; i < fontTable.length; i++) {
            charMap[i] = (short) fontTable[i];
        }
        sheets[6].loadFontTable(charMap);
        fonts = new MenuItem[] {sheets[6]};
        // module images are decoded once; the unit sheet keeps its frames as pixel arrays
        sheets[2].usePixelArrays(true);
        // Sheets 0 to 5 cache and prerender every palette and then drop their caches; sheet 6, the
        // font, is skipped.
        for (int i = 0; i < 6; i++) {
            for (int palette = 0; palette < sheets[i].getPaletteCount(); palette++) {
                sheets[i].cacheRange(palette, 0, -1, 0);
                sheets[i].prerenderFrames(palette, 0, -1);
            }
            sheets[i].clearCaches();
        }

        SoundPlayer.initPlayers(0);
        openResource("/2");
        // Sounds 0 to 60 of resource "/2"; each takes the even entry SoundTable.table[i*2] as its
        // second argument.
        for (int i = 0; i < 61; i++) {
            SoundPlayer.loadSound(loadResource(i), SoundTable.table[i << 1], i);
        }
        endLoad();

        // map overview boxes: a cell of each terrain, 13 an unexplored cell; tints of the land of
        // another player, a player at war and the player
        overviewImages = new Image[16];
        for (int i = 0; i < overviewImages.length; i++) {
            // Index 13 is dark grey, index 3 blue, every other index green.
            overviewImages[i] = box(i == 13 ? 0xff404040 : i == 3 ? 0xff2040a0 : 0xff287828);
        }
        tintedImages = new Image[] {box(0x40ffffff), box(0x80ff0000), box(0x8000ff00)};
        effectSlots = new TileMapView[5];
        // Slots 2 to 4 each play the animation of their own index, looping forever (-1).
        for (int i = 2; i < 5; i++) {
            effectSlots[i] = new TileMapView(uiSprites[15], 0, 0);
            effectSlots[i].play(i, -1);
        }
        siegeAnimation = new TileMapView(uiSprites[15], 0, 0);
        siegeAnimation.play(5, -1);

        // buildMap must run first: it sets columns and gridHeight, which size the background layer
        // created next.
        buildMap(map);
        TileMapView.init();
        TileMapView.createLayer(columns * CELL_WIDTH, gridHeight);
        TileMapView.warmUp();
        // Per-player arrays are allocated only now that playerCount is read.
        losses = new short[playerCount][64];
        unitCounts = new int[playerCount];
        turnPlayerId = playerId;
        // When sequence 18 finishes, updateFrame clears pending event 22.
        startSequence(18, 0, false);
        // the starting units and cities, each placed as a produced one is
        for (int i = 1; i + 3 < start.length; i += 4) {
            deployUnit(unitTemplates[start[i]], start[i + 1], start[i + 2], start[i + 3]);
        }
        // The start table must place at least one unit, or this lookup fails.
        Unit first = (Unit) units.elements[0];
        scrollToUnit(first, false);
        // The view jumps to the target so the first frame does not scroll in from the origin.
        viewX = scrollTargetX;
        viewY = scrollTargetY;
    }

    /**
     * An 8 by 8 image of one ARGB colour with its alpha kept.
     */
    private static Image box(int color) {
        int[] pixels = new int[64];
        for (int i = 0; i < 64; i++) {
            pixels[i] = color;
        }
        return Image.createRGBImage(pixels, 8, 8, true);
    }

    /**
     * Two bytes per value, read with readShort; a trailing odd byte is ignored. Example: 10 bytes
     * give 5 values.
     */
    private static int[] table(int entry) {
        byte[] data = loadResource(entry);
        int[] values = new int[data.length >> 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = readShort(data, i << 1);
        }
        return values;
    }

    private static MenuItem[] slots(MenuItem[] sheets, int[] files) {
        MenuItem[] result = new MenuItem[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = sheets[files[i]];
        }
        return result;
    }

    // per cell: type, spriteId, moveCost, food, production, trade, defenceBonus, resource, workResult,
    // bonusTech, bonusProduction, bonusFood, bonusTrade, distance, target, overlaySprite, overlayFrame,
    // mirrored, flagged, workTurns, hidden
    private static void loadTileTemplates(int[] data) {
        // data[0] is the count; template i starts at 1 + 21*i, so template 2 starts at 43.
        tileTemplates = new Tile[data[0]];
        for (int i = 0, p = 1; i < tileTemplates.length; i++, p += 21) {
            Tile t = new Tile();
            t.type = data[p];
            t.spriteId = data[p + 1];
            t.moveCost = data[p + 2];
            t.setFood(data[p + 3]);
            t.setProduction(data[p + 4]);
            t.setTrade(data[p + 5]);
            t.defenceBonus = data[p + 6];
            t.resource = data[p + 7];
            t.workResult = data[p + 8];
            t.bonusTech = data[p + 9];
            t.bonusProduction = data[p + 10];
            t.bonusFood = data[p + 11];
            t.bonusTrade = data[p + 12];
            t.distance = data[p + 13];
            t.target = data[p + 14];
            t.overlaySprite = data[p + 15];
            t.overlayFrame = data[p + 16];
            t.mirrored = data[p + 17] != 0;
            t.flagged = data[p + 18] != 0;
            t.workTurns = data[p + 19];
            t.hidden = data[p + 20] != 0;
            tileTemplates[i] = t;
        }
    }

    // per unit: kind, sprite, then its 57 stats
    private static void loadUnitTemplates(int[] data) {
        // data[0] is the count; unit i starts at 1 + 59*i, its two leading values followed by 57
        // stats set in order.
        unitTemplates = new Unit[data[0]];
        for (int i = 0, p = 1; i < unitTemplates.length; i++, p += 59) {
            Unit u = new Unit(data[p + 1], 0, 0, data[p]);
            for (int s = 0; s < 57; s++) {
                u.setStat(s, data[p + 2 + s]);
            }
            unitTemplates[i] = u;
        }
    }

    private static void buildMap(int[] map) {
        // map[0] and map[1] are the sizes; the template index of cell (x,y) is at 2 + x*columns +
        // y, so with 20 columns cell (1,3) reads map[25].
        mapRows = map[0];
        columns = map[1];
        gridHeight = mapRows * ROW_HEIGHT;
        cells = new Tile[mapRows][columns];
        for (int x = 0; x < mapRows; x++) {
            for (int y = 0; y < columns; y++) {
                // Each cell gets its own copy so later changes to it do not reach the template.
                // While filling, neighbours after this cell are still null.
                placeTile(x, y, tileTemplates[map[2 + x * columns + y]].copy());
            }
        }
        // Rebuilds every cell now that all neighbours exist; no cell lies farther than mapRows +
        // columns steps from (0,0).
        updateTileArea(0, 0, mapRows + columns);
    }

    // --- the MIDlet's calls ---

    // shows the game and runs its frame loop
    final void refresh() {
        ((Display) display).setCurrent(this);
        // Begins the frame loop after the game is made the current displayable.
        startLoop();
    }

    // --- frame ---

    final void updateFrame(int delta) {
        // The key is taken and cleared, so each press is handled once, and only on the player's
        // turn before the game has ended.
        int key = pressedKey;
        pressedKey = 0;
        if (key != 0 && turnPlayerId == playerId && !gameEnded) {
            handleKey(key);
        }
        // The move lock is released before the units update each frame.
        Unit.globalMoveLock = false;
        for (int i = 0; i < units.size; i++) {
            ((Unit) units.elements[i]).update(delta);
        }
        // Removal is deferred until after all updates; the contains check skips units already
        // removed or listed twice.
        for (int i = 0; i < pendingRemovals.size; i++) {
            Unit u = (Unit) pendingRemovals.elements[i];
            if (units.contains(u)) {
                removeUnit(u, false, false);
            }
        }
        pendingRemovals.clear();
        for (int i = 2; i < 5; i++) {
            effectSlots[i].advance(delta);
        }
        siegeAnimation.advance(delta);
        advanceAnimations(delta);
        // Sequence 18 clears event 22 when it finishes, so handleEvents never reports it.
        updateSequence(18);
        if (isFinished(18)) {
            addPending(22, false);
        }
        updateProjectiles(delta);
        // Walks backwards so removeAt does not skip entries. The delay counts down; the text shows
        // once it reaches 0 and is removed below -1000, so a delay of 500 hides it for 500 ms and
        // then shows it for about 1000 ms.
        for (int i = messages.size - 1; i >= 0; i--) {
            Object[] message = (Object[]) messages.elements[i];
            int[] state = (int[]) message[1];
            state[3] -= delta;
            if (state[3] < -1000) {
                messages.removeAt(i);
            }
        }
        // units hit by a city, and cells looted or worked, are drawn anew
        refreshUnits(hitUnits);
        hitUnits.clear();
        // One loop over both lists: indexes below lootedTiles.size read looted cells, the rest
        // worked cells. Radius 1 also rebuilds the neighbours, whose draw lists depend on this
        // cell.
        for (int i = 0; i < lootedTiles.size + workedTiles.size; i++) {
            Tile t = (Tile) (i < lootedTiles.size ? lootedTiles.elements[i] : workedTiles.elements[i - lootedTiles.size]);
            updateTileArea(t.col, t.row, 1);
        }
        lootedTiles.clear();
        workedTiles.clear();
        handleEvents();
        scrollStep();
        // Other players act through endTurn here, so their turns pass one per frame until the
        // player's turn comes back.
        if (turnPlayerId != playerId) {
            endTurn();
        }
    }

    /**
     * Event 20 is cleared before the loop, so it selects the next unit instead of showing a
     * message.
     */
    private static void handleEvents() {
        if (isPending(20)) {
            addPending(20, false);
            selectNextUnit();
        }
        for (int id = 0; id < pending.length; id++) {
            if (pending[id] && id != 22) {
                pending[id] = false;
                showStatusMessage(id);
            }
        }
    }

    /**
     * Draws the background layer, the units in two passes, projectiles, the cursor, floating
     * texts, the map overview and the layouts, in that order, each over the one before.
     */
    final void paintFrame(Graphics g) {
        // the background layer holds the cells and the units standing on them
        TileMapView.setScroll(viewX, viewY);
        // The whole layer is invalidated when the map was flagged, when more than one cell was
        // marked, or when a single cell was marked but the view also moved.
        if (mapDirty || dirtyCells > 1 || dirtyCells == 1 && viewMoved) {
            TileMapView.invalidate();
        }
        TileMapView.refreshBuffers();
        // Only one marked cell and a still view: just a 30 by 30 square around its centre is
        // redrawn. Example: cell (2,5) has centre (165, 55), so the area starts at (150, 40).
        if (dirtyCells == 1 && !viewMoved && !mapDirty) {
            TileMapView.redrawArea(0, cellPixelX(dirtyX, dirtyY) - CELL_WIDTH / 2, rowPixelY(dirtyX) - CELL_WIDTH / 2, CELL_WIDTH, CELL_WIDTH);
        }
        // The marks are reset after use so the next frame starts with none.
        mapDirty = false;
        dirtyCells = 0;
        viewMoved = false;
        // Sentinel: if getDirtyBounds leaves it, no area needs painting.
        dirtyBounds[0] = Integer.MAX_VALUE;
        TileMapView.getDirtyBounds(0, dirtyBounds);
        if (dirtyBounds[0] != Integer.MAX_VALUE) {
            paintCells(dirtyBounds);
        }
        TileMapView.render(g);

        // moving and selected units and cities, then their labels and bars
        for (int i = 0; i < units.size; i++) {
            ((Unit) units.elements[i]).paint(g, false);
        }
        // The second pass runs after every unit's first, so no unit is drawn over another's label
        // or bar.
        for (int i = 0; i < units.size; i++) {
            ((Unit) units.elements[i]).paint(g, true);
        }
        // State is {x1, y1, x2, y2, time, elapsed, frame, arced, sound}; the position is
        // interpolated by elapsed over time.
        for (int i = 0; i < projectiles.size; i++) {
            Object[] projectile = (Object[]) projectiles.elements[i];
            int[] p = (int[]) projectile[0];
            int x = lerp(p[0], p[2], p[5], p[4]);
            int y = lerp(p[1], p[3], p[5], p[4]);
            if (p[7] != 0) {
                // An arced projectile is lifted by 40*t*(T-t)/T², 10 pixels at mid-flight.
                // Example: T = 400, t = 100 gives 7 pixels.
                y -= p[4] == 0 ? 0 : 40 * p[5] * (p[4] - p[5]) / p[4] / p[4];
            }
            ((MenuItem) projectile[1]).drawFrame(g, p[6], toLocalX(x), toLocalY(y), 0);
        }
        // Frame 0 of UI sprite 15 marks the cursor cell's centre.
        uiSprites[15].drawFrame(g, 0, toLocalX(cellPixelX(cursorRow, cursorCol)), toLocalY(rowPixelY(cursorRow)), 0);
        for (int i = 0; i < messages.size; i++) {
            Object[] message = (Object[]) messages.elements[i];
            int[] state = (int[]) message[1];
            if (state[3] <= 0) {
                // As the countdown goes below 0 the text rises one pixel per 40 ms, 25 pixels by
                // the time it is removed.
                fonts[0].drawText(g, (String) message[0], toLocalX(state[0]), toLocalY(state[1] + state[3] / 40), Graphics.HCENTER);
            }
        }
        // the map overview and the cursor cell with its surroundings, in the bottom corners
        for (int x = 0; x < mapRows; x++) {
            for (int y = 0; y < columns; y++) {
                cells[x][y].paintStatusIcons(g, 4 + y * 8 + (x & 1) * 4, VIEW_HEIGHT - 4 - (mapRows - x) * 6);
            }
        }
        // Drawn two cells in from the bottom-right corner, at (180, 260).
        getTile(cursorRow, cursorCol).paintEntries(g, VIEW_WIDTH - 2 * CELL_WIDTH, VIEW_HEIGHT - 2 * CELL_WIDTH);
        // The status text is refreshed just before layout 19 draws it.
        refreshMenuPanel();
        drawLayout(g, 19, 0, 0);
        drawLayout(g, 18, 0, 0);
    }

    // draws every cell that meets the world rectangle, with the units standing on it
    private static void paintCells(int[] area) {
        for (int x = 0; x < mapRows; x++) {
            int cy = rowPixelY(x);
            if (cy + CELL_WIDTH < area[1] || cy - CELL_WIDTH > area[3]) {
                continue;
            }
            for (int y = 0; y < columns; y++) {
                int cx = cellPixelX(x, y);
                if (cx + CELL_WIDTH < area[0] || cx - CELL_WIDTH > area[2]) {
                    continue;
                }
                Tile t = cells[x][y];
                t.paintSprites(null, cx, cy);
                t.sortUnits();
                for (Unit u = t.firstUnit(); u != null; u = t.nextUnit()) {
                    u.drawEffect(u.screenX, u.screenY);
                    u.drawMovingEffect(u.screenX, u.screenY);
                }
            }
        }
    }

    /**
     * Each axis moves by the distance to the target clamped to ±SCROLL_STEP: a target 35 pixels
     * away is reached in steps of 10, 10, 10 and 5.
     */
    private static void scrollStep() {
        int oldX = viewX;
        int oldY = viewY;
        viewX += GameUtil.max(-SCROLL_STEP, GameUtil.min(SCROLL_STEP, scrollTargetX - viewX));
        viewY += GameUtil.max(-SCROLL_STEP, GameUtil.min(SCROLL_STEP, scrollTargetY - viewY));
        viewMoved |= oldX != viewX || oldY != viewY;
    }

    // --- keys ---

    final void handleKey(int key) {
        // Order numbers follow ORDER_KEYS: key 1 is order 1, key 0 order 10, * order 11 and #
        // order 12.
        int order = -1;
        for (int i = 0; i < ORDER_KEYS.length; i++) {
            if (ORDER_KEYS[i] == key) {
                order = i + 1;
            }
        }
        // The end-turn soft key is checked before the orders and the game actions.
        if (key == KEY_END_TURN) {
            endTurn();
        } else if (order != -1) {
            if (selectedUnit != null && selectedUnit.isCity()) {
                cityOrder(selectedUnit, order);
            } else if (selectedUnit != null) {
                unitOrder(selectedUnit, order);
            }
        } else {
            // UP and DOWN change the first index (the map row), LEFT and RIGHT the second.
            switch (getGameAction(key)) {
                case UP:
                    moveCursor(-1, 0);
                    break;
                case DOWN:
                    moveCursor(1, 0);
                    break;
                case LEFT:
                    moveCursor(0, -1);
                    break;
                case RIGHT:
                    moveCursor(0, 1);
                    break;
                case FIRE:
                    select();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The cursor is clamped to the map; scrollToTile gets no unit, so the view scrolls smoothly
     * rather than jumping.
     */
    private static void moveCursor(int dx, int dy) {
        cursorRow = GameUtil.max(0, GameUtil.min(mapRows - 1, cursorRow + dx));
        cursorCol = GameUtil.max(0, GameUtil.min(columns - 1, cursorCol + dy));
        scrollToTile(getTile(cursorRow, cursorCol), null);
    }

    // FIRE: moves the selected unit to the cursor cell, or selects what stands there
    private static void select() {
        // A selected unit away from the cursor cell tries to walk there, around cells with units
        // at war with it and with no cost limit; the method returns whether or not a path was
        // found.
        if (selectedUnit != null && !selectedUnit.isCity() && (selectedUnit.mapX != cursorRow || selectedUnit.mapY != cursorCol)) {
            Unit u = selectedUnit;
            if (findPath(u.path, u.mapX, u.mapY, cursorRow, cursorCol, u.stats[0], 0, true, 0, true) && u.canFollowPath(u.path)) {
                u.confirmed = true;
                u.resumeMove();
            }
            return;
        }
        Unit found = null;
        for (int i = 0; i < units.size; i++) {
            Unit u = (Unit) units.elements[i];
            // Picks another of the player's units on the cursor cell; a non-city unit replaces a
            // city found earlier, so units beat cities. With two units on a cell, repeated FIRE
            // alternates between them; with only the selected one, the selection is cleared.
            if (u.mapX == cursorRow && u.mapY == cursorCol && isPlayerUnit(u) && u != selectedUnit && (found == null || found.isCity())) {
                found = u;
            }
        }
        clearSelection();
        if (found != null) {
            selectedUnit = found;
            currentScreen = found.isCity() ? 14 : 0;
            markTileDirty(found.mapX, found.mapY);
        }
    }

    // orders 1 to 12 of a unit
    private static void unitOrder(Unit u, int order) {
        // The cursor cell is the target of the orders that need a cell.
        Tile cursor = getTile(cursorRow, cursorCol);
        switch (order) {
            case 1:
                u.startAction(5);
                break;
            case 2:
                u.setWaiting();
                break;
            case 3:
                // On its own cell order 3 starts an improvement towards the cell's workResult
                // template, which is null when workResult is negative; elsewhere it starts a road
                // to the cursor cell.
                if (u.mapX == cursorRow && u.mapY == cursorCol) {
                    u.startImprovement(pickReplacement(cursor));
                } else {
                    u.startRoad(cursorRow, cursorCol, cursorRow, cursorCol, 0);
                }
                break;
            case 4:
                u.startCleaning();
                break;
            case 5:
                u.claimLoot();
                break;
            case 6:
                // A ranged attack needs a path to the cursor cell; units on the way are not
                // avoided.
                if (findPath(u.path, u.mapX, u.mapY, cursorRow, cursorCol, u.stats[0], 0, true, 0, false)) {
                    u.attackFromRange();
                }
                break;
            case 7:
                u.startWander();
                break;
            case 8:
                u.enterTile(cursor);
                break;
            case 9:
                u.startIdle();
                break;
            case 10:
                u.startFlee();
                break;
            case 11:
                // The cell's defender is preferred, else its first unit; an attack happens only
                // between players at war, which here means different owners.
                Unit target = cursor.findDefensiveUnit();
                if (target == null) {
                    target = cursor.firstUnit();
                }
                if (target != null && isAtWar(u.stats[0], target.stats[0])) {
                    u.attack(target);
                }
                break;
            case 12:
                u.foundCity();
                break;
            default:
                break;
        }
    }

    // orders of a city: 1 produces the unit of the orders table, 2 completes the production now
    private static void cityOrder(Unit city, int order) {
        // Order 1 starts production of the unit in entry 0 of the orders table; order 2 needs a
        // production under way.
        if (order == 1) {
            city.startProduction(1, getTableValue(0));
        } else if (order == 2 && city.production != null) {
            city.completeProduction();
        }
    }

    /**
     * Takes the first of the player's units in list order that is not a city and not active,
     * moving the cursor to it and scrolling smoothly; if none qualifies nothing changes.
     */
    private static void selectNextUnit() {
        for (int i = 0; i < units.size; i++) {
            Unit u = (Unit) units.elements[i];
            if (isPlayerUnit(u) && !u.isCity() && !u.isActive()) {
                selectedUnit = u;
                cursorRow = u.mapX;
                cursorCol = u.mapY;
                scrollToUnit(u, true);
                return;
            }
        }
    }

    // --- the turn ---

    // heals the units of the player whose turn ends, hands the turn on and starts the next turn
    static void endTurn() {
        // Units heal before the turn passes, so only the player whose turn ends heals.
        for (int i = 0; i < units.size; i++) {
            Unit u = (Unit) units.elements[i];
            if (u.stats[0] == turnPlayerId) {
                u.healAtTurnEnd();
            }
        }
        clearSelection();
        // Wraps around: with 3 players, player 2 hands the turn to player 0.
        turnPlayerId = (turnPlayerId + 1) % playerCount;
        for (int i = 0; i < units.size; i++) {
            Unit u = (Unit) units.elements[i];
            if (u.stats[0] == turnPlayerId) {
                u.startTurn();
            }
        }
        setIndicatorAnimation(turnPlayerId == playerId ? 0 : 1);
        // Sequence 18 restarts and the next unit is selected only when the turn comes back to the
        // player.
        if (turnPlayerId == playerId) {
            startSequence(18, 0, false);
            selectNextUnit();
        }
    }

    // --- geometry ---

    static int cellPixelX(int x, int y) {
        // Centre x of a cell: y*30 + 15, plus 15 on odd rows. Example: cell (3,4) gives 150.
        return y * CELL_WIDTH + CELL_WIDTH / 2 + ((x & 1) != 0 ? CELL_WIDTH / 2 : 0);
    }

    /**
     * Centre y of row x: x*22 + 11, so row 3 gives 77.
     */
    static int rowPixelY(int x) {
        return x * ROW_HEIGHT + ROW_HEIGHT / 2;
    }

    static int toLocalX(int x) {
        return x - viewX;
    }

    static int toLocalY(int y) {
        return y - viewY;
    }

    static void localToWorld(int x, int y, int[] out) {
        out[0] = x + viewX;
        out[1] = y + viewY;
    }

    // the cell's rectangle on the screen
    static void getCellBounds(int x, int y, int[] out) {
        // Top-left corner is the centre minus half a cell; the size is one cell by one row.
        out[0] = toLocalX(cellPixelX(x, y)) - CELL_WIDTH / 2;
        out[1] = toLocalY(rowPixelY(x)) - ROW_HEIGHT / 2;
        out[2] = CELL_WIDTH;
        out[3] = ROW_HEIGHT;
    }

    static boolean isCellOnScreen(int x, int y) {
        // Tests the cell's centre against the view grown by one cell on each side, so partly
        // visible cells count.
        return isPointInRect(cellPixelX(x, y), rowPixelY(x), viewX - CELL_WIDTH, viewY - ROW_HEIGHT, VIEW_WIDTH + 2 * CELL_WIDTH, VIEW_HEIGHT + 2 * ROW_HEIGHT);
    }

    // whether the point lies in the rectangle
    static boolean isPointInRect(int x, int y, int left, int top, int width, int height) {
        return x >= left && y >= top && x < left + width && y < top + height;
    }

    static boolean isInGrid(int x, int y) {
        // The width includes half a cell for the shift of odd rows.
        return isPointInRect(x, y, 0, 0, columns * CELL_WIDTH + CELL_WIDTH / 2, gridHeight);
    }

    static boolean isBorderCell(int x, int y) {
        return x == 0 || y == 0 || x == mapRows - 1 || y == columns - 1;
    }

    /**
     * Off the map gives null; callers such as hasCity, setRoadLevel and setTileFlag need a cell on
     * the map.
     */
    static Tile getTile(int x, int y) {
        return x >= 0 && y >= 0 && x < mapRows && y < columns ? cells[x][y] : null;
    }

    // the neighbour in the direction, or null off the map
    static Tile getCellAtOffset(int x, int y, int direction) {
        // The parity of the starting row picks the y offset table.
        return getTile(x + DIRECTION_X[direction], y + ((x & 1) != 0 ? DIRECTION_Y_ODD : DIRECTION_Y_EVEN)[direction]);
    }

    // the direction (0 to 5) from the first cell towards the second
    static int getDirection(int x1, int y1, int x2, int y2) {
        // Picks the direction whose pixel vector has the largest dot product with the vector
        // between the centres; ties keep the lower direction. Example: (2,5) to (2,7) is dx 60, dy
        // 0, and direction 3 (east) scores 1800. The same cell gives 0.
        int dx = cellPixelX(x2, y2) - cellPixelX(x1, y1);
        int dy = rowPixelY(x2) - rowPixelY(x1);
        int best = 0;
        for (int d = 1; d < 6; d++) {
            if (DIRECTION_DX[d] * dx + DIRECTION_DY[d] * dy > DIRECTION_DX[best] * dx + DIRECTION_DY[best] * dy) {
                best = d;
            }
        }
        return best;
    }

    // the number of steps between two cells
    private static int cellDistance(int x1, int y1, int x2, int y2) {
        // Converts offset coordinates to axial ones, q = y - (x - (x&1))/2 and r = x, then the hex
        // distance is (|dq| + |dr| + |dq+dr|)/2. Example: (2,5) to (1,4) gives dq 0, dr -1 and
        // distance 1; (2,5) to (2,7) gives 2.
        int q1 = y1 - (x1 - (x1 & 1)) / 2;
        int q2 = y2 - (x2 - (x2 & 1)) / 2;
        int dq = q2 - q1;
        int dr = x2 - x1;
        return (GameUtil.abs(dq) + GameUtil.abs(dr) + GameUtil.abs(dq + dr)) / 2;
    }

    static int unitDistance(Unit a, Unit b) {
        return cellDistance(a.mapX, a.mapY, b.mapX, b.mapY);
    }

    /**
     * A total of 0 gives the end value at once; the division truncates towards zero.
     */
    static int lerp(int from, int to, int done, int total) {
        return total == 0 ? to : from + (to - from) * done / total;
    }

    static int ceilDiv(int a, int b) {
        // Rounds up only when there is a remainder and both operands have the same sign: 7/2 gives
        // 4, -7/2 gives -3 and 6/2 gives 3.
        return a / b + (a % b != 0 && (a ^ b) >= 0 ? 1 : 0);
    }

    static void scrollToTile(Tile tile, Unit unit) {
        // A cell's col is its first index and its row the second. A non-null unit makes the view
        // jump instead of scroll.
        scrollTargetX = cellPixelX(tile.col, tile.row) - VIEW_WIDTH / 2;
        scrollTargetY = rowPixelY(tile.col) - VIEW_HEIGHT / 2;
        if (unit != null) {
            viewX = scrollTargetX;
            viewY = scrollTargetY;
            viewMoved = true;
        }
    }

    static void scrollToUnit(Unit unit, boolean smooth) {
        // Uses the unit's pixel position, so a unit between cells is centred where it is drawn.
        scrollTargetX = unit.screenX - VIEW_WIDTH / 2;
        scrollTargetY = unit.screenY - VIEW_HEIGHT / 2;
        if (!smooth) {
            viewX = scrollTargetX;
            viewY = scrollTargetY;
            viewMoved = true;
        }
    }

    // whether the view has reached where it scrolls to
    static boolean isAtTarget() {
        return viewX == scrollTargetX && viewY == scrollTargetY;
    }

    // --- cells ---

    static void placeTile(int x, int y, Tile tile) {
        // A replacement keeps the old cell's units, city, road, explored state and flags, and its
        // road is set again so the new tile's road state matches. Radius 1 also rebuilds the
        // neighbours, whose draw lists depend on this cell.
        Tile old = cells[x][y];
        tile.col = x;
        tile.row = y;
        if (old != null) {
            ObjectList.copyInto(old.units, tile.units);
            tile.city = old.city;
            tile.road = old.road;
            tile.explored = old.explored;
            tile.flags = old.flags;
            if (old.road != -1) {
                tile.setRoad(old.road);
            }
        }
        cells[x][y] = tile;
        updateTileArea(x, y, 1);
    }

    static Tile pickReplacement(Tile tile) {
        return tile.workResult >= 0 ? tileTemplates[tile.workResult].copy() : null;
    }

    // a random template of the same terrain without the cell's resource
    static Tile pickRandomTarget(Tile tile, boolean explored) {
        // Matches templates with the same spriteId but a different resource; returns null when
        // none matches, and builds a new list on every call.
        ObjectList found = new ObjectList();
        for (int i = 0; i < tileTemplates.length; i++) {
            if (tileTemplates[i].spriteId == tile.spriteId && tileTemplates[i].resource != tile.resource) {
                found.add(tileTemplates[i]);
            }
        }
        if (found.size == 0) {
            return null;
        }
        Tile t = ((Tile) found.elements[GameUtil.randomBetween(0, found.size)]).copy();
        if (explored) {
            t.markExplored();
        }
        return t;
    }

    // the road level of the cell; owner is the player whose unit built it
    static void setRoadLevel(int x, int y, int level, int owner) {
        // Radius 1 rebuilds the neighbours too, since their draw lists depend on this cell's road.
        getTile(x, y).setRoad(level);
        updateTileArea(x, y, 1);
    }

    static void setTileFlag(int x, int y, int flag) {
        getTile(x, y).flags |= flag;
        markTileDirty(x, y);
    }

    static void setTileState(int x, int y, int state, boolean on) {
        Tile t = getTile(x, y);
        // Switching on stores the state as the cell's frame; switching off resets the frame to 0.
        t.frame = on ? state : 0;
        t.active = on;
        markTileDirty(x, y);
    }

    static void markTileDirty(int x, int y) {
        dirtyCells++;
        dirtyX = x;
        dirtyY = y;
    }

    static void markTileCleared(int x, int y) {
        // Radius 0 rebuilds only this cell.
        updateTileArea(x, y, 0);
    }

    static void markLooted(Tile tile) {
        tile.looted = true;
        markTileDirty(tile.col, tile.row);
    }

    // rebuilds the draw lists of the cells within the radius
    static void updateTileArea(int x, int y, int radius) {
        // Scans the square around the cell and keeps the cells within the hex radius: radius 0 is
        // the cell alone, radius 1 in the middle of the map is 7 cells. The six-slot array is
        // refilled for each cell. Each rebuilt cell is marked dirty, so any radius above 0 makes
        // the next paint invalidate the whole layer.
        Tile[] neighbors = new Tile[6];
        for (int i = GameUtil.max(0, x - radius); i <= GameUtil.min(mapRows - 1, x + radius); i++) {
            for (int j = GameUtil.max(0, y - radius); j <= GameUtil.min(columns - 1, y + radius); j++) {
                if (cells[i][j] != null && cellDistance(x, y, i, j) <= radius) {
                    for (int d = 0; d < 6; d++) {
                        neighbors[d] = getCellAtOffset(i, j, d);
                    }
                    cells[i][j].buildEntries(neighbors);
                    markTileDirty(i, j);
                }
            }
        }
    }

    // gives the cells around that no city owns to the city
    static void assignTerrainRegion(int x, int y, int radius, Unit city) {
        // Cells already owned by a city keep it; cells within the radius, the centre included, are
        // taken only when free.
        collectTiles(x, y, candidateList, radius, true);
        for (int i = 0; i < candidateList.size; i++) {
            Tile t = (Tile) candidateList.elements[i];
            if (t.city == null) {
                t.city = city;
                markTileDirty(t.col, t.row);
            }
        }
    }

    // grows the city's land by the best free cell next to it
    static void growCityLand(Unit city) {
        // Looks at the cells within 3 steps and takes the free passable one with the highest food
        // + production + trade; among equal sums the first in scan order wins. At most one cell is
        // added per call, and stat 27 rises by 1.
        collectTiles(city.mapX, city.mapY, candidateList, 3, true);
        Tile best = null;
        for (int i = 0; i < candidateList.size; i++) {
            Tile t = (Tile) candidateList.elements[i];
            if (t.city == null && t.isPassable() && (best == null || t.getFood() + t.getProduction() + t.getTrade() > best.getFood() + best.getProduction() + best.getTrade())) {
                best = t;
            }
        }
        if (best != null) {
            best.city = city;
            city.addStat(27, 1);
            updateTileArea(best.col, best.row, 0);
        }
    }

    static boolean hasResource(Tile tile, boolean explored) {
        // With explored set, a resource counts only on an explored cell.
        return tile.resource >= 0 && (!explored || tile.isExplored());
    }

    // the technology that shows a resource, -1 for none
    static int getResourceTech(int resource) {
        return resource >= 0 && resource < resourceTechs.length ? resourceTechs[resource] : -1;
    }

    // whether the player (or else the other players) knows the technology
    static boolean isTechKnown(int tech, boolean player) {
        return knownTechs[player ? 0 : 1][tech];
    }

    static boolean isUnlocked(int bonus) {
        return unlocked[bonus];
    }

    // a hut next to the cell that is not looted yet and stands empty
    static Tile findAdjacentResource(int x, int y) {
        // Checks the directions in order 0 to 5 and returns the first qualifying neighbour.
        for (int d = 0; d < 6; d++) {
            Tile t = getCellAtOffset(x, y, d);
            if (t != null && t.isSpecial() && !t.looted && t.isPassable() && !t.hasUnits()) {
                return t;
            }
        }
        return null;
    }

    // whether the cell holds a city
    static boolean hasCity(int x, int y) {
        return (getTile(x, y).flags & CELL_CITY) != 0;
    }

    // a fighting unit may stay where no other fighting unit stands
    static boolean isTileSettled(int x, int y, boolean fighter) {
        // Counts the non-city units on the cell that can attack. Example: two such units give
        // false for a fighter; a non-fighter always gets true.
        Tile t = getTile(x, y);
        int found = 0;
        for (Unit u = t.firstUnit(); u != null; u = t.nextUnit()) {
            if (u.canAttack() && !u.isCity()) {
                found++;
            }
        }
        return !fighter || found <= 1;
    }

    // a neighbour of the cell is already connected: a road of the unit's level or its city
    static boolean hasConnectedNeighbour(Tile tile, Unit unit) {
        // A neighbour qualifies by a road of at least the unit's road level, or by holding a city
        // of the unit's owner.
        for (int d = 0; d < 6; d++) {
            Tile t = getCellAtOffset(tile.col, tile.row, d);
            if (t != null && (t.road >= unit.roadLevel || (t.flags & CELL_CITY) != 0 && t.getOwner() == unit.stats[0])) {
                return true;
            }
        }
        return false;
    }

    static boolean hasHealingBonus(Tile tile) {
        return (tile.flags & CELL_CITY) != 0;
    }

    static boolean matchesCellFilter(Tile tile, int filter, int owner) {
        // Each set bit adds one condition and unset bits pass; filter 65 (passable + inside) keeps
        // passable cells off the map's edge. The explored condition binds only the player, so
        // other owners see unexplored cells.
        return ((filter & FILTER_PASSABLE) == 0 || tile.isPassable())
            && ((filter & FILTER_VISIBLE) == 0 || !tile.hidden)
            && ((filter & FILTER_EXPLORED) == 0 || tile.isExplored() || owner != playerId)
            && ((filter & FILTER_NOT_FOREIGN) == 0 || tile.getOwner() == -1 || tile.getOwner() == owner || isAtWar(owner, tile.getOwner()))
            && ((filter & FILTER_NO_ENEMY) == 0 || !hasEnemy(tile, owner))
            && ((filter & FILTER_INSIDE) == 0 || !isBorderCell(tile.col, tile.row));
    }

    /**
     * An owner of -1 never has enemies.
     */
    private static boolean hasEnemy(Tile tile, int owner) {
        for (Unit u = tile.firstUnit(); u != null; u = tile.nextUnit()) {
            if (owner != -1 && isAtWar(owner, u.stats[0])) {
                return true;
            }
        }
        return false;
    }

    // the cells within the radius, the centre cell too when asked
    static void collectTiles(int x, int y, ObjectList list, int radius, boolean centre) {
        // The list is cleared first; with centre false the cell itself (distance 0) is left out,
        // so radius 1 in the middle gives 6 cells instead of 7.
        list.clear();
        for (int i = GameUtil.max(0, x - radius); i <= GameUtil.min(mapRows - 1, x + radius); i++) {
            for (int j = GameUtil.max(0, y - radius); j <= GameUtil.min(columns - 1, y + radius); j++) {
                int distance = cellDistance(x, y, i, j);
                if (distance <= radius && (centre || distance > 0)) {
                    list.add(cells[i][j]);
                }
            }
        }
    }

    static void collectCells(int x, int y, ObjectList list, int radius) {
        collectTiles(x, y, list, radius, true);
    }

    // the explored cells around a unit of the player
    static void exploreAround(int x, int y, int radius) {
        // Only cells not yet explored are marked, so repeated exploring adds no dirty marks.
        collectTiles(x, y, candidateList, radius, true);
        for (int i = 0; i < candidateList.size; i++) {
            Tile t = (Tile) candidateList.elements[i];
            if (!t.isExplored()) {
                t.markExplored();
                markTileDirty(t.col, t.row);
            }
        }
    }

    /**
     * Cheapest path over the cells' move costs (Tile.moveCost) from the first cell to the second,
     * into path without the start cell. owner -1 ignores units; filter 0 takes every passable
     * cell; avoidUnits keeps off cells with units at war with the owner, but the last one.
     */
    static boolean findPath(ObjectList path, int x1, int y1, int x2, int y2, int owner, int maxCost, boolean includeTarget, int filter, boolean avoidUnits) {
        // Dijkstra with a linear search for the cheapest open cell; each cell is indexed x*columns
        // + y. Entering a cell costs its moveCost and the start is free. The goal must be passable
        // and differ from the start; the start itself is not checked.
        path.clear();
        Tile goal = getTile(x2, y2);
        if (goal == null || !goal.isPassable() || x1 == x2 && y1 == y2) {
            return false;
        }
        int[] cost = new int[mapRows * columns];
        int[] from = new int[cost.length];
        boolean[] done = new boolean[cost.length];
        for (int i = 0; i < cost.length; i++) {
            cost[i] = Integer.MAX_VALUE;
        }
        cost[x1 * columns + y1] = 0;
        while (true) {
            int current = -1;
            for (int i = 0; i < cost.length; i++) {
                if (!done[i] && cost[i] != Integer.MAX_VALUE && (current == -1 || cost[i] < cost[current])) {
                    current = i;
                }
            }
            // No open cell left means the goal is unreachable; a positive maxCost also fails once
            // the cheapest open cell costs more.
            if (current == -1 || maxCost > 0 && cost[current] > maxCost) {
                return false;
            }
            // The goal is the cheapest unfinished cell here, so its cost is final.
            if (current == x2 * columns + y2) {
                break;
            }
            done[current] = true;
            for (int d = 0; d < 6; d++) {
                Tile t = getCellAtOffset(current / columns, current % columns, d);
                // Cells failing the filter are skipped; with avoidUnits, cells holding units at
                // war with the owner are skipped except the goal, so a path can end on an enemy.
                if (t == null || !t.isPassable() || filter != 0 && !matchesCellFilter(t, filter, owner)
                    || avoidUnits && t != goal && hasEnemy(t, owner)) {
                    continue;
                }
                // The neighbour's index, from its first index (col) and second index (row).
                int next = t.col * columns + t.row;
                if (!done[next] && cost[current] + t.moveCost < cost[next]) {
                    cost[next] = cost[current] + t.moveCost;
                    from[next] = current;
                }
            }
        }
        // Follows from[] back to the start, which is not added. Example: from (0,0) to (0,2)
        // collects (0,2) and (0,1), reversed below to (0,1), (0,2).
        for (int i = x2 * columns + y2; i != x1 * columns + y1; i = from[i]) {
            path.add(cells[i / columns][i % columns]);
        }
        // the cells were collected from the goal back: reverse them
        for (int i = 0, j = path.size - 1; i < j; i++, j--) {
            Object swap = path.elements[i];
            path.elements[i] = path.elements[j];
            path.elements[j] = swap;
        }
        // Without the target the goal is dropped, which leaves an empty path for an adjacent goal.
        if (!includeTarget) {
            path.removeAt(path.size - 1);
        }
        return true;
    }

    // --- players ---

    static boolean isPlayerUnit(Unit unit) {
        // Stat 0 holds the owner, as set by deployUnit and resolveCombat.
        return unit.stats[0] == playerId;
    }

    static boolean isSameOwner(Unit a, Unit b) {
        return a.stats[0] == b.stats[0];
    }

    // whether the two players are at war: every other player is
    static boolean isAtWar(int owner, int other) {
        return owner != other;
    }

    // whether the second unit stands in the land of the first unit's owner
    static boolean isSameRegion(Unit unit, Unit other) {
        return getTile(other.mapX, other.mapY).getOwner() == unit.stats[0];
    }

    static boolean matchesRace(int type, int owner) {
        // Compares the owner's type entry; getRaceValue below reads the owner's value entry
        // whatever the type.
        return raceTable[owner << 1] == type;
    }

    static int getRaceValue(int type, int owner) {
        return raceTable[(owner << 1) + 1];
    }

    static String getPlayerName(int owner) {
        // Player names are texts from id 64 up, one per owner.
        return getText(64 + owner);
    }

    static int getCostScale() {
        return costScale;
    }

    static int getTableValue(int index) {
        return orderTable[index];
    }

    // --- units ---

    // the template of the kind whose stat has the value; a new copy when asked
    static Unit findTemplate(int kind, int stat, int value, boolean copy) {
        // The first template in table order of that kind whose stat has the value.
        for (int i = 0; i < unitTemplates.length; i++) {
            Unit t = unitTemplates[i];
            if (t.kind == kind && t.stats[stat] == value) {
                return copy ? t.copy() : t;
            }
        }
        return null;
    }

    // places a new unit made from the template for the owner on the cell
    static void deployUnit(Unit template, int owner, int x, int y) {
        // The copy gets the owner in stat 0 and the cell. A city takes the next free name in stat
        // 7 and becomes the capital if the owner has no city yet, which is checked before
        // placeUnit adds it. Only the player's units explore around them.
        Unit u = template.copy();
        u.setStat(0, owner);
        u.mapX = x;
        u.mapY = y;
        if (u.isCity()) {
            u.setStat(7, nextFreeCityName(owner));
            u.setCapital(countUnitsOfOwner(owner) == 0);
        }
        u.activate(true);
        if (isPlayerUnit(u)) {
            exploreAround(x, y, u.getSightRange());
        }
        placeUnit(u);
    }

    static void placeUnit(Unit unit) {
        // Cities are left out of unitCounts.
        units.add(unit);
        if (!unit.isCity()) {
            unitCounts[unit.stats[0]]++;
        }
        getTile(unit.mapX, unit.mapY).addUnit(unit);
        markTileDirty(unit.mapX, unit.mapY);
    }

    // a unit back from a strike takes its place again
    static void registerUnit(Unit unit) {
        // The contains check keeps a unit from being listed twice; action 0 resets what it is
        // doing.
        if (!units.contains(unit)) {
            units.add(unit);
        }
        unit.startAction(0);
        markTileDirty(unit.mapX, unit.mapY);
    }

    static void removeUnit(Unit unit, boolean keepSelection, boolean died) {
        // keepSelection leaves a removed unit selected; only a unit that died marks its cell
        // dirty.
        units.remove(unit);
        getTile(unit.mapX, unit.mapY).removeUnit(unit);
        if (selectedUnit == unit && !keepSelection) {
            clearSelection();
        }
        if (died) {
            markTileDirty(unit.mapX, unit.mapY);
        }
    }

    static void addSiegeUnit(Unit unit) {
        siegeAnimation.restartAt(5, -1);
        markTileDirty(unit.mapX, unit.mapY);
    }

    /**
     * Counts only cities, despite counting from the list of all units.
     */
    static int countUnitsOfOwner(int owner) {
        int count = 0;
        for (int i = 0; i < units.size; i++) {
            Unit u = (Unit) units.elements[i];
            if (u.isCity() && u.stats[0] == owner) {
                count++;
            }
        }
        return count;
    }

    // the first city name of the owner that none of its cities has
    static int nextFreeCityName(int owner) {
        // Names of an owner start at owner*8 and are checked against the cities of every owner.
        // Example: owner 1 with cities named 8 and 9 gets 10.
        for (int id = owner * 8; ; id++) {
            boolean used = false;
            for (int i = 0; i < units.size; i++) {
                Unit u = (Unit) units.elements[i];
                used |= u.isCity() && u.stats[7] == id;
            }
            if (!used) {
                return id;
            }
        }
    }

    // the units of the owner within the radius (-1: on the same cell) but the unit itself
    static boolean collectUnitsAround(Unit unit, int radius, ObjectList list) {
        // A radius below 0 is treated as 0, so -1 takes only units on the same cell; returns
        // whether any were found.
        list.clear();
        for (int i = 0; i < units.size; i++) {
            Unit u = (Unit) units.elements[i];
            if (u != unit && isSameOwner(u, unit) && cellDistance(u.mapX, u.mapY, unit.mapX, unit.mapY) <= GameUtil.max(radius, 0)) {
                list.add(u);
            }
        }
        return list.size > 0;
    }

    static void clearSelection() {
        if (selectedUnit != null) {
            markTileDirty(selectedUnit.mapX, selectedUnit.mapY);
        }
        selectedUnit = null;
        currentScreen = 0;
    }

    static void stopAllPathing() {
        // Affects only the units of the player whose turn it is.
        for (int i = 0; i < units.size; i++) {
            Unit u = (Unit) units.elements[i];
            if (u.stats[0] == turnPlayerId) {
                u.clearPath();
            }
        }
    }

    static void resetUnitFlags() {
        for (int i = 0; i < units.size; i++) {
            ((Unit) units.elements[i]).marked = false;
        }
    }

    static void refreshUnit(Unit unit) {
        unit.refreshAnimation();
        markTileDirty(unit.mapX, unit.mapY);
    }

    static void refreshUnits(ObjectList list) {
        for (int i = 0; i < list.size; i++) {
            refreshUnit((Unit) list.elements[i]);
        }
    }

    static void refreshAllUnits() {
        refreshUnits(units);
    }

    static void refreshBoard() {
        mapDirty = true;
    }

    static void refreshAll(boolean redrawBoard, boolean redrawUnits) {
        if (redrawBoard) {
            refreshBoard();
        }
        if (redrawUnits) {
            refreshAllUnits();
        }
    }

    /**
     * With rebuild, every cell's draw list is rebuilt as in buildMap; either way the whole layer
     * is redrawn at the next paint.
     */
    static void renderMap(boolean rebuild) {
        if (rebuild) {
            updateTileArea(0, 0, mapRows + columns);
        }
        mapDirty = true;
    }

    // the status bar: whose turn it is, the gold and the enemies beaten
    static void refreshMenuPanel() {
        // Sets the third element of layout 19 to the turn player's name, gold and kill count.
        setText(19, 2, getPlayerName(turnPlayerId) + " " + gold + " " + killCount);
    }

    // the player's cities count their land again
    static void updateBonuses() {
        // Applies turn effects to the player's cities only, with false as the argument.
        for (int i = 0; i < units.size; i++) {
            Unit u = (Unit) units.elements[i];
            if (u.isCity() && isPlayerUnit(u)) {
                u.applyTurnEffects(false);
            }
        }
    }

    // --- combat and cities ---

    static int calcAttackDamage(Unit attacker, Unit defender) {
        // Attack power is divided by stat 9 and scaled by 5 over the defence, both divisors
        // clamped to at least 1, plus a random amount. Example: attack 12, stat 9 of 2, defence 10
        // gives 6*5/10 = 3 before the random part; the result is at least 1.
        int power = attacker.getAttackPower() / GameUtil.max(attacker.stats[9], 1);
        return GameUtil.max(1, power * 5 / GameUtil.max(defender.getDefense(true), 1) + GameUtil.randomBetween(0, 3));
    }

    // the attacker's owner takes the beaten city; a city of size 1 is destroyed
    static void resolveCombat(Unit city, Unit attacker) {
        // A city with stat 1 of 1 or less is destroyed. Otherwise it changes owner, loses 1 from
        // stat 1, gets half of stat 9 in stat 8 (at least 1; 7 gives 3), and loses its production.
        // Radius 2 redraws the cells around it.
        if (city.stats[1] <= 1) {
            destroyCity(city);
            return;
        }
        city.setStat(0, attacker.stats[0]);
        city.addStat(1, -1);
        city.setStat(8, GameUtil.max(city.stats[9] >> 1, 1));
        city.production = null;
        city.productionMode = -2;
        postEvent(isPlayerUnit(attacker) ? 25 : 26);
        updateTileArea(city.mapX, city.mapY, 2);
    }

    static void destroyCity(Unit city) {
        // After removal every cell loses its link to the city and the city cell its flag. Counting
        // happens after the removal, so an owner's last city ends the game and becomes the focus
        // unit.
        removeUnit(city, false, true);
        for (int x = 0; x < mapRows; x++) {
            for (int y = 0; y < columns; y++) {
                if (cells[x][y].city == city) {
                    cells[x][y].city = null;
                }
            }
        }
        getTile(city.mapX, city.mapY).flags &= ~CELL_CITY;
        if (countUnitsOfOwner(city.stats[0]) == 0) {
            gameEnded = true;
            focusUnit = city;
        }
    }

    // turns until the city's production is complete
    static int getProductionTurns(Unit city) {
        // Rounds up: 25 production left at 10 per turn (stat 14) gives 3 turns. The city must be
        // producing.
        return ceilDiv(city.production.getProductionLeft(), GameUtil.max(city.stats[14], 1));
    }

    // --- events and effects ---

    static void postEvent(int id) {
        addPending(id, true);
    }

    static void addPending(int id, boolean on) {
        pending[id] = on;
    }

    static boolean isPending(int id) {
        return pending[id];
    }

    static void showUnitEvent(int event, Unit unit) {
        // Shows text 110 + event one row above the unit.
        addMessage(getText(110 + event), unit.screenX, unit.screenY - ROW_HEIGHT, 0, 0);
    }

    static void notifyPlayer(int owner) {
        if (owner != playerId) {
            showStatusMessage(21);
        }
    }

    static void showStatusMessage(int id) {
        // Status texts start at id 100, so event id n shows text 100 + n in layout 18.
        setTextId(18, 0, 100 + id);
    }

    // a floating text at a world point: style 1 red, 2 green; shown after the delay in milliseconds
    static void addMessage(String text, int x, int y, int style, int delay) {
        // A non-zero style is put in front of the text after a backslash, so style 1 turns "Hit"
        // into a backslash, 1 and "Hit".
        messages.add(new Object[] {style == 0 ? text : "\\" + style + text, new int[] {x, y, style, delay}});
    }

    // the player whose unit waits for orders
    static void showTurnIndicator(int owner) {
        setIndicatorAnimation(owner == playerId ? 0 : 1);
    }

    // command 1 gives the current unit the order of the value
    static void runCommand(int command, int value) {
        // Only command 1 is handled; others do nothing.
        if (command == 1 && currentUnit != null) {
            unitOrder(currentUnit, value);
        }
    }

    static void beginDropSequence() {
        // Event 22 stays set until sequence 18, restarted here at 1, finishes.
        addPending(22, true);
        startSequence(18, 1, false);
    }

    static boolean isOtherPlayersTurn() {
        return turnPlayerId != playerId;
    }

    static void playSound(int index) {
        if (SoundFlags.sfxEnabled) {
            SoundPlayer.playSound(0, index, false);
        }
    }

    static void addProjectile(int x1, int y1, int x2, int y2, int time, MenuItem sprite, int frame) {
        // A straight projectile with no landing sound (-1).
        launchProjectile(x1, y1, x2, y2, time, sprite, frame, false, -1);
    }

    // a projectile of the frame flying from the first point to the second in the time; it plays the
    // sound when it lands; an arced one flies in a curve
    static void launchProjectile(int x1, int y1, int x2, int y2, int time, MenuItem sprite, int frame, boolean arced, int sound) {
        // State is {x1, y1, x2, y2, time, elapsed 0, frame, arced 1 or 0, sound}.
        projectiles.add(new Object[] {new int[] {x1, y1, x2, y2, time, 0, frame, arced ? 1 : 0, sound}, sprite});
    }

    private static void updateProjectiles(int delta) {
        for (int i = projectiles.size - 1; i >= 0; i--) {
            int[] p = (int[]) ((Object[]) projectiles.elements[i])[0];
            // Elapsed time is clamped to the flight time; on landing the sound, if any, plays once
            // and the projectile is removed. Walking backwards keeps removeAt from skipping
            // entries.
            p[5] = GameUtil.min(p[5] + delta, p[4]);
            if (p[5] >= p[4]) {
                if (p[8] >= 0) {
                    playSound(p[8]);
                }
                projectiles.removeAt(i);
            }
        }
    }

    // draws a sprite frame; a null Graphics draws it into the background layer at a world point
    static void drawSprite(Graphics g, MenuItem sprite, int frame, int x, int y, int transform) {
        // A null Graphics draws into the background layer at a world point; otherwise the point is
        // on the given Graphics.
        if (g == null) {
            TileMapView.drawSpriteToBuffer(sprite, frame, x, y, transform, false);
        } else {
            sprite.drawFrame(g, frame, x, y, transform);
        }
    }
}
