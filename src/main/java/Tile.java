/*
 * Holds one map cell with six neighbours: its terrain type and yields, road level, resource,
 * owning city, the units on it, and a packed list of sprite layers. buildEntries rebuilds the
 * layer list from the neighbours (blend edges, cover, overlay and road links), and paintSprites
 * draws it. paintStatusIcons draws the overview-map icon, and paintEntries draws one sprite's
 * frames around a point. The yield getters return 0 while hidden is set. units stays null until
 * other code assigns it; copy gives the copy its own list.
 */
import javax.microedition.lcdui.Graphics;

public final class Tile {
   /**
    * Scratch table shared by every Tile during buildEntries. linkMatrix[a][b] marks neighbour
    * directions a and b as already joined by a road segment, and it is reset for each road tile.
    */
   private static boolean[][] linkMatrix = new boolean[6][6];

   int type;
   int col;
   int row;
   int moveCost;
   int explored;
   private int food;
   private int trade;
   private int production;
   private int entryCount;
   /**
    * Sprite layers in drawing order. Only the first entryCount slots are live, and they are packed
    * by addEntry.
    */
   private int[] entries;
   private int iterIndex = 0;
   int spriteId;
   int animOffset;
   int target;
   int overlaySprite;
   int overlayFrame;
   int baseSprite;
   boolean mirrored;
   int distance;
   int resource;
   int workResult;
   int workTurns;
   int frame;
   int cost;
   byte flags = 0;
   boolean checked = false;
   int bonusFood;
   boolean ready;
   int bonusProduction;
   int bonusTech;
   int range;
   int scale;
   boolean flagged;
   int bonusTrade;
   ObjectList units;
   int stepsLeft;
   boolean dirty = false;
   int auxSprite;
   int sortKey;
   Tile linked;
   Unit city;
   boolean looted;
   int defenceBonus;
   int road;
   int slot;
   boolean active;
   boolean hidden;

   public Tile() {
      this.slot = -1;
      this.entryCount = 0;
      // Random frame used for the base layer and the hidden cover layer.
      this.animOffset = GameUtil.randomBetween(0, 3);
      this.entries = new int[10];
      this.road = -1;
      this.active = true;
      this.hidden = false;
   }

   // Each entry packs the sprite index in the high 16 bits and the frame in the low byte.
   public final void addEntry(int spriteIndex, int frameIndex) {
      int newEntry = spriteIndex << 16 | frameIndex & 255;
      // Past the initial 10 slots the array grows by one slot per entry. Example: an 11th entry
      // copies the 10 into a new 11-slot array.
      if (this.entryCount >= this.entries.length) {
         int[] newArr = new int[this.entryCount + 1];
         System.arraycopy(this.entries, 0, newArr, 0, this.entries.length);
         this.entries = newArr;
      }

      this.entries[this.entryCount++] = newEntry;
   }

   public final void addUnit(Unit unit) {
      // The unit is added only when MenuItem.checkLicense() returns false; otherwise the call does
      // nothing.
      if (!MenuItem.checkLicense()) {
         this.units.add(unit);
      }
   }

   public final void removeUnit(Unit unit) {
      this.units.remove(unit);
   }

   public final void clearUnits() {
      this.units.clear();
   }

   public final boolean hasUnits() {
      return this.units.size > 0;
   }

   public final int getUnitCount() {
      return this.units.size;
   }

   public final boolean hasCity() {
      return this.findCity() != null;
   }

   public final Unit findCity() {
      for (int i = 0; i < this.units.size; i ++) {
         Unit u = (Unit) this.units.elements[i];
         if (u.isCity()) {
            return u;
         }
      }

      return null;
   }

   public final Unit findDefensiveUnit() {
      for (int i = 0; i < this.units.size; i ++) {
         Unit u = (Unit) this.units.elements[i];
         if (u.isDefensive()) {
            return u;
         }
      }

      return null;
   }

   public final Unit findUnitByPosture(int posture) {
      for (int i = 0; i < this.units.size; i ++) {
         Unit u = (Unit) this.units.elements[i];
         // Stat 34 is compared with the requested value, and the first match in list order wins.
         if (u.getStat(34) == posture) {
            return u;
         }
      }

      return null;
   }

   public final Unit firstUnit() {
      // firstUnit and nextUnit share the single cursor iterIndex, so only one walk over a tile's
      // units can run at a time.
      this.iterIndex = 0;
      return this.nextUnit();
   }

   public final Unit nextUnit() {
      // Returns null once the cursor passes the last unit. On an empty tile the first call already
      // returns null.
      if (this.iterIndex > this.units.size - 1) {
         return null;
      } else {
         return (Unit) this.units.elements[this.iterIndex ++];
      }
   }

   public final int copyUnitsTo(ObjectList dest) {
      ObjectList.copyInto(this.units, dest);
      return this.units.size;
   }

   public final void markExplored() {
      this.explored = 1;
   }

   public final boolean isExplored() {
      return this.explored == 1;
   }

   /**
    * entries is deep-copied, and the copy gets a new units list (capacity 2, growth 1) holding the
    * same Unit references. Fields not set here take the new Tile's constructor values: road
    * returns to -1, hidden to false, city and linked to null, and animOffset is rolled again.
    */
   public final Tile copy() {
      Tile copy = new Tile();
      copy.type = this.type;
      copy.col = this.col;
      copy.row = this.row;
      copy.moveCost = this.moveCost;
      copy.explored = this.explored;
      copy.food = this.food;
      copy.trade = this.trade;
      copy.production = this.production;
      copy.entryCount = this.entryCount;
      copy.entries = new int[this.entries.length];
      System.arraycopy(this.entries, 0, copy.entries, 0, this.entries.length);
      copy.target = this.target;
      copy.spriteId = this.spriteId;
      copy.mirrored = this.mirrored;
      copy.distance = this.distance;
      copy.stepsLeft = this.stepsLeft;
      copy.resource = this.resource;
      copy.workResult = this.workResult;
      copy.overlaySprite = this.overlaySprite;
      copy.overlayFrame = this.overlayFrame;
      copy.workTurns = this.workTurns;
      copy.frame = this.frame;
      copy.cost = this.cost;
      copy.defenceBonus = this.defenceBonus;
      copy.bonusFood = this.bonusFood;
      copy.bonusTrade = this.bonusTrade;
      copy.bonusProduction = this.bonusProduction;
      copy.bonusTech = this.bonusTech;
      copy.range = this.range;
      copy.scale = this.scale;
      copy.flagged = this.flagged;
      copy.units = new ObjectList(2, 1);
      if (this.units != null) {
         ObjectList.copyInto(this.units, copy.units);
      }

      return copy;
   }

   public final void paintSprites(Graphics graphics, int x, int y) {
      for (int i = 0; i < this.entryCount; i ++) {
         int sprite = this.getEntrySprite(i);
         int frameIndex;
         // A negative frame, such as one stored as 255, is skipped.
         if ((frameIndex = this.getEntryFrame(i)) >= 0) {
            GameScreen.mapSprites[sprite].setPalette(0);
            GameScreen.drawSprite(graphics, GameScreen.mapSprites[sprite], frameIndex, x, y, 0);
         }
      }
   }

   public final int getFood() {
      return this.hidden ? 0 : this.food;
   }

   public final void setFood(int value) {
      this.food = value;
   }

   public final int getProduction() {
      return this.hidden ? 0 : this.production;
   }

   public final void setProduction(int value) {
      this.production = value;
   }

   public final int getTrade() {
      return this.hidden ? 0 : this.trade;
   }

   public final void setTrade(int value) {
      this.trade = value;
   }

   public final void paintStatusIcons(Graphics graphics, int x, int y) {
      int sprite = this.getEntrySprite(0);
      // Unexplored or border cells show only overviewImages[13], with no owner, resource or unit
      // icons.
      if (!this.isExplored() || GameScreen.isBorderCell(this.col, this.row)) {
         GameUtil.drawImage(graphics, GameScreen.overviewImages[13], x, y, 3, false);
      } else {
         // The first layer's sprite, the base terrain once buildEntries has run, selects the
         // overview image.
         GameUtil.drawImage(graphics, GameScreen.overviewImages[sprite], x, y, 3, false);
         int owner;
         if ((owner = this.getOwner()) != -1) {
            // Tint 2 marks the player's own land, 1 an owner at war with the player, and 0 any
            // other owner.
            int tint = 2;
            if (owner != GameScreen.playerId) {
               tint = GameScreen.isAtWar(GameScreen.playerId, owner) ? 1 : 0;
            }

            GameUtil.drawImage(graphics, GameScreen.tintedImages[tint], x, y, 3, false);
         }

         int tech;
         // The resource icon shows when the tile has a resource whose tech is known, or that needs
         // no tech (getResourceTech gives -1). The frame is 34 plus the resource number, e.g.
         // resource 3 uses frame 37.
         if (GameScreen.hasResource(this, false) && ((tech = GameScreen.getResourceTech(this.resource)) >= 0 && GameScreen.isTechKnown(tech, true) || tech == -1)) {
            int resourceFrame = 34 + this.resource;
            GameScreen.uiSprites[21].drawFrame(graphics, resourceFrame, x, y, 0);
         }

         // A city icon (frame 45) takes precedence over any unit icon.
         if (this.hasCity()) {
            GameScreen.uiSprites[21].drawFrame(graphics, 45, x, y, 0);
         } else {
            Unit first;
            if ((first = this.firstUnit()) != null) {
               // Only the first unit decides the icon. Own units use 51 if defensive, else 48.
               // Foreign defensive units use 49 at war and 50 at peace; other foreign units use 46
               // at war and 47 at peace.
               int unitFrame = first.isDefensive() ? 51 : 48;
               if (!GameScreen.isPlayerUnit(first)) {
                  if (first.isDefensive()) {
                     unitFrame = GameScreen.isAtWar(GameScreen.playerId, first.getStat(0)) ? 49 : 50;
                  } else {
                     unitFrame = GameScreen.isAtWar(GameScreen.playerId, first.getStat(0)) ? 46 : 47;
                  }
               }

               GameScreen.uiSprites[21].drawFrame(graphics, unitFrame, x, y, 0);
            }

         }
      }
   }

   public final void paintEntries(Graphics graphics, int x, int y) {
      int width = GameScreen.mapSprites[this.spriteId].getFrameWidth(0);
      // Surrounding frames sit half a width sideways and three quarters of the frame height up or
      // down. Example: a 24x16 frame puts frames 4 and 5 twelve pixels sideways and twelve pixels
      // up.
      int offsetY = GameScreen.mapSprites[this.spriteId].getFrameHeight(0) * 3 / 4;
      GameScreen.drawSprite(graphics, GameScreen.mapSprites[this.spriteId], this.animOffset, x, y, 0);
      // For sprite 6 the right-hand frame is moved 3 pixels left and 2 pixels up.
      if (this.spriteId == 6) {
         GameScreen.drawSprite(graphics, GameScreen.mapSprites[this.spriteId], 6, x + width - 3, y - 2, 0);
      } else {
         GameScreen.drawSprite(graphics, GameScreen.mapSprites[this.spriteId], 6, x + width, y, 0);
      }

      GameScreen.drawSprite(graphics, GameScreen.mapSprites[this.spriteId], 3, x - width, y, 0);
      GameScreen.drawSprite(graphics, GameScreen.mapSprites[this.spriteId], 8, x - width / 2, y + offsetY, 0);
      GameScreen.drawSprite(graphics, GameScreen.mapSprites[this.spriteId], 7, x + width / 2, y + offsetY, 0);
      GameScreen.drawSprite(graphics, GameScreen.mapSprites[this.spriteId], 4, x - width / 2, y - offsetY, 0);
      GameScreen.drawSprite(graphics, GameScreen.mapSprites[this.spriteId], 5, x + width / 2, y - offsetY, 0);
      if (this.overlaySprite != -1) {
         GameScreen.drawSprite(graphics, GameScreen.mapSprites[this.overlaySprite], this.overlayFrame, x, y, 0);
      }

   }

   public final void buildEntries(Tile[] neighbors) {
      // The layer list is rebuilt from scratch, and the base sprite with animOffset is always its
      // first entry.
      this.entryCount = 0;
      this.addEntry(this.spriteId, this.animOffset);
      // For each neighbour with a larger distance, a blend frame of the target sprite is added:
      // i+3 when mirrored, else i+9. Example: neighbour 2 gives frame 5 or 11.
      if (this.target != -1) {
         int frameIndex = 0;
         Tile neighbor;
         for (int i = 0; i < 6; ++i) {
            if ((neighbor = neighbors[i]) != null && this.distance < neighbor.distance) {
               frameIndex = this.mirrored ? i + 3 : i + 9;
               this.addEntry(this.target, frameIndex);
            }
         }
      }

      int edgeFrame = 0;
      Tile other;
      // Each such neighbour's own sprite is then layered on this tile with the same edge frame.
      for (int i = 0; i < 6; ++i) {
         if ((other = neighbors[i]) != null && this.distance < other.distance) {
            edgeFrame = this.mirrored ? i + 3 : i + 9;
            this.addEntry(other.spriteId, edgeFrame);
         }
      }

      // Sprite 21 covers a hidden tile above its terrain layers.
      if (this.hidden) {
         this.addEntry(21, this.animOffset);
      }

      // A flagged overlay is layered before the roads, and an unflagged one after them at the end
      // of this method.
      if (this.overlaySprite != -1 && this.flagged) {
         this.addFollowUpEntry();
      }

      // Road layers use sprite 19 for road level 0 and sprite 20 for any other level.
      if (this.road != -1) {
         for (int i = 0; i < 6; i ++) {
            for (int j = 0; j < 6; j ++) {
               linkMatrix[i][j] = false;
            }
         }

         int linkDrawn = 0;

         // link each pair of owned neighbours that is not yet connected, directly or through a shared neighbour
         for (int first = 0; first < 6; first ++) {
            if (neighbors[first] != null && neighbors[first].road != -1) {
               for (int second = first + 1; second < 6; second ++) {
                  boolean alreadyLinked = false;
                  // A pair is skipped if already joined, or if both are joined to a common
                  // direction k. Three road neighbours 0, 1 and 2 therefore get segments 0-1 and
                  // 0-2 only.
                  if (linkMatrix[first][second] || linkMatrix[second][first]) {
                     alreadyLinked = true;
                  } else {
                     for (int k = 0; k < 6; k ++) {
                        if (linkMatrix[first][k] && linkMatrix[second][k]) {
                           alreadyLinked = true;
                           break;
                        }
                     }
                  }

                  if (!alreadyLinked && neighbors[second] != null && neighbors[second].road != -1) {
                     boolean[] firstLinks = linkMatrix[first];
                     linkMatrix[second][first] = true;
                     firstLinks[second] = true;
                     // The frame is first*6 + second - first, i.e. first*5 + second. Example:
                     // directions 1 and 3 give frame 8.
                     this.addEntry(this.road == 0 ? 19 : 20, first * 6 + second - first);
                     linkDrawn = 1;
                  }
               }
            }
         }

         // This runs only with fewer than two road neighbours. A lone road neighbour in direction
         // i gets frame i*6+3, and no road neighbour gives frame 3.
         if (linkDrawn == 0) {
            for (int i = 0; i < 6; i ++) {
               if (neighbors[i] != null && neighbors[i].road != -1) {
                  this.addEntry(this.road == 0 ? 19 : 20, i * 6 + 3);
                  linkDrawn = 1;
               }
            }

            if (linkDrawn == 0) {
               this.addEntry(this.road == 0 ? 19 : 20, 3);
            }
         }
      }

      if (this.overlaySprite != -1 && !this.flagged) {
         this.addFollowUpEntry();
      }

   }

   private void addFollowUpEntry() {
      // Tiles with a city get no overlay. A resource overlay also needs stepsLeft at 0 and a known
      // tech, or no tech.
      if (!this.hasCity()) {
         if (GameScreen.hasResource(this, false) && this.stepsLeft == 0) {
            int tech;
            if ((tech = GameScreen.getResourceTech(this.resource)) >= 0 && GameScreen.isTechKnown(tech, true) || tech == -1) {
               this.addEntry(this.overlaySprite, this.overlayFrame);
            }
         } else {
            this.addEntry(this.overlaySprite, this.overlayFrame);
         }

      }
   }

   public final boolean hasRoad() {
      return this.hasRoad(-1);
   }

   public final boolean hasRoad(int level) {
      if (level == -1) {
         return this.road != -1;
      } else {
         return this.road == level;
      }
   }

   public final void setRoad(int level) {
      this.road = level;
      // Level 0 gives move cost 3; every other level, -1 included, gives 2.
      this.moveCost = level == 0 ? 3 : 2;
   }

   public final int getOwner() {
      // The owner is stat 0 of the linked city, or -1 when no city is linked.
      return this.city == null ? -1 : this.city.getStat(0);
   }

   public final boolean hasTarget() {
      // False whenever MenuItem.checkLicense() is true; otherwise a work result must be set (not
      // -1) and the type must not be 40 or 43.
      return MenuItem.checkLicense() ? false : this.workResult != -1 && !this.isFlying();
   }

   public final boolean isRanged() {
      return this.type == 1 || this.type == 2;
   }

   public final boolean isBase() {
      return this.type == 0;
   }

   public final boolean isSpecial() {
      return this.type == 6 || this.type == 7;
   }

   public final boolean isFlying() {
      return this.type == 40 || this.type == 43;
   }

   public final boolean isPassable() {
      // A negative moveCost marks the cell impassable.
      return this.moveCost >= 0;
   }

   private int getEntrySprite(int index) {
      // Shifting and masking recovers the 16-bit sprite index. Example: entry 0x00130005 gives
      // sprite 19.
      return this.entries[index] >> 16 & '\uffff';
   }

   public final int getEntryFrame(int index) {
      // Casting to byte sign-extends the low byte, so a stored 255 reads back as -1.
      return (byte)(this.entries[index] & 255);
   }

   public final String toString() {
      return MenuItem.checkLicense() ? null : "Tile : <" + this.col + "; " + this.row + ">";
   }

   public final void sortUnits() {
      // In-place bubble sort by mapX, then mapY. On equal positions, kind 1 goes after kind 0, and
      // the selected non-city unit moves past other non-city units. setAt swaps the items without
      // changing size.
      for (int end = this.units.size - 1; end > 0; --end) {
         for (int i = 0; i < end; ++i) {
            Unit current = (Unit) this.units.elements[i];
            Unit next = (Unit) this.units.elements[i + 1];
            if (current.mapX > next.mapX || current.mapX == next.mapX && current.mapY > next.mapY || current.mapX == next.mapX && current.mapY == next.mapY && (current.kind == 1 && next.kind == 0 || !current.isCity() && current == GameScreen.selectedUnit && !next.isCity())) {
               this.units.setAt(current, i + 1);
               this.units.setAt(next, i);
            }
         }
      }

   }
}
