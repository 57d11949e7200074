/*
 * Models one game piece made of up to six sprite parts, one per slot bit in mask, that rides a
 * chain of Cell objects. The spawning constructor creates a one-part piece at a spawn cell with
 * state 1. The single-argument constructor builds a complete six-part piece with state 6 and no
 * track. step moves a piece forward along exitCell and fallBy moves it back along entryCell; both
 * keep pos and lanePos in step, recompute x and y from Cell.offsets and update which cell
 * track.item points at. canAccept, canMerge, addPart and merge combine pieces, growing state and
 * mask, and draw paints whichever parts exist.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Item implements FrameGroups {

    /**
     * Maps a part index to its mask bit number. The mapping is the identity, so addPart filling
     * part i sets bit i.
     */
    public static final byte[] SLOT_INDEX = new byte[]{0, 1, 2, 3, 4, 5};

    /**
     * Image id for each part slot, indexed by slot. It is used for ordinary types below 100 and
     * for type 104.
     */
    public static final int[] IMAGE_IDS = new int[]{
        20,
        19,
        18,
        52,
        51,
        54
    };

    /**
     * Per-slot image ids used instead of IMAGE_IDS for type 107.
     */
    public static final int[] ALT_IMAGE_IDS = new int[]{
        96,
        95,
        93,
        94,
        92,
        91
    };

    /**
     * Index of the single part drawn while state is 1. It stays -1 until the spawning constructor
     * sets it.
     */
    public int slot = -1;

    /**
     * Created only by the spawning constructor, and only for types below 100, 104 and 107. When
     * state is above 1, draw paints it only if part 0 is absent.
     */
    public Sprite shadow = null;

    /**
     * One sprite per slot. A non-null entry means that part is present.
     */
    public Sprite[] parts = new Sprite[]{null, null, null, null, null, null};

    public int imageId = 0;

    /**
     * Set to 1 for a fresh one-part piece. It grows by one in addPart and by the other piece's
     * state in merge. isFinished tests 6 for ordinary types and 2 for the other special types.
     */
    public int state = 0;

    /**
     * New pieces are linked in on this side by spawnAfter and insertAfter. insertAfter walks this
     * chain when shifting lanePos.
     */
    public Item prev = null;

    public Item next = null;

    public int type = 0;

    /**
     * Bits 0 to 5 mark occupied slots, and 0x3F means all six are present.
     */
    public byte mask = 0;

    public int x = 0;

    public int y = 0;

    /**
     * Index within the current cell. Cell.offsets holds an x,y pair for each index, starting at
     * the cell's pattern start.
     */
    public int pos = 0;

    public Cell track;

    /**
     * Distance travelled along the lane. While it is negative the piece is not drawn, and step and
     * fallBy return before touching pos or track.
     */
    public int lanePos = 0;

    public boolean blinking = false;

    public int frame = 0;

    /**
     * merge raises depth to one more than the larger depth of the two pieces. resetDepth zeroes it
     * but leaves maxDepth.
     */
    public int depth = 0;

    /**
     * Highest depth reached. merge also takes over the other piece's maxDepth if it is larger.
     */
    public int maxDepth = 0;

    public Item sortedNext;

    /**
     * Counts only pieces made by the spawning constructor.
     */
    public static int instanceCount = 0;

    /**
     * Frame for type 107 comes from GameState.bonusPoints: 1 gives frame 1, 2 gives 2, 4 gives 3,
     * 8 gives 0 and 16 gives 4. Any other value keeps frame 0. Every other type uses its type
     * number as the frame of all six parts.
     */
    public Item(int type) {
        state = 6;
        lanePos = 1;
        this.type = type;
        mask = 0x3F;
        if (type == 107) {
            int frame = 0;
            switch (GameState.bonusPoints) {
                case 1:
                    frame = 1;
                    break;

                case 2:
                    frame = 2;
                    break;

                case 4:
                    frame = 3;
                    break;

                case 8:
                    frame = 0;
                    break;

                case 16:
                    frame = 4;
                    break;
            }
            for (int i = 0; i < 6; ++i) {
                parts[i] = new Sprite(ALT_IMAGE_IDS[i]);
                parts[i].setFrame(frame);
                parts[i].moveBy(parts[i].getWidth() / 2, parts[i].getHeight() / 2);
            }
        } else {
            for (int i = 0; i < 6; ++i) {
                parts[i] = new Sprite(IMAGE_IDS[i]);
                parts[i].setFrame(type);
                parts[i].moveBy(parts[i].getWidth() / 2, parts[i].getHeight() / 2);
            }
        }
    }

    /**
     * The slot argument must be 0 to 5 for types below 100, 104 and 107, because it indexes the
     * image tables and parts. For the other special types, slot 64 selects an alternate frame and
     * part 1.
     */
    public Item(int type, byte slot, int distance, int cellIndex) {
        ++instanceCount;
        this.lanePos = distance;
        blinking = false;
        this.type = type;
        // Java takes an int shift count modulo 32, so slot 64 gives (byte)(1 << 0) = 1.
        mask = (byte) (1 << slot);
        this.slot = -1;
        track = GameState.gameScreen.getSpawnCell(cellIndex);
        pos = 0;
        int frame = 0;
        byte itemSlot = 0;
        if (type < 100) {
            itemSlot = slot;
            imageId = IMAGE_IDS[itemSlot];
            frame = type;
        } else if (type == 107) {
            itemSlot = slot;
            imageId = ALT_IMAGE_IDS[itemSlot];
            switch (GameState.gameScreen.bonusMask) {
                case 1:
                    frame = 1;
                    break;

                case 2:
                    frame = 2;
                    break;

                case 4:
                    frame = 3;
                    break;

                case 8:
                    frame = 0;
                    break;

                case 16:
                    frame = 4;
                    break;
            }
        } else if (type == 104) {
            itemSlot = slot;
            imageId = IMAGE_IDS[itemSlot];
            frame = 0;
        } else if (type >= 100) {
            frame = 0;
            itemSlot = 0;
            imageId = 29;
            switch (type) {
                case 101:
                    frame = 3;
                    if (slot == 64) {
                        frame = 4;
                        itemSlot = 1;
                    }
                    break;

                case 102:
                    frame = 0;
                    if (slot == 64) {
                        frame = 1;
                        itemSlot = 1;
                    }
                    break;

                case 103:
                    frame = 2;
                    break;

                case 105:
                    frame = 5;
                    break;

                case 106:
                    frame = 6;
                    break;
            }
        }
        // This field is the animation counter that draw cycles for type 104. It is separate from
        // the local frame chosen above.
        this.frame = 0;
        if (type < 100 || type == 107 || type == 104) {
            shadow = new Sprite(53);
            shadow.moveBy(shadow.getWidth() / 2, shadow.getHeight() / 2);
        }
        // Only the chosen part is filled, and the other five entries stay null.
        parts[itemSlot] = new Sprite(imageId);
        parts[itemSlot].setFrame(frame);
        parts[itemSlot].setPosition(0, 0);
        parts[itemSlot].moveBy(parts[itemSlot].getWidth() / 2, parts[itemSlot].getHeight() / 2);
        this.slot = itemSlot;
        state = 1;
    }

    /**
     * Returns the new piece, linked as this piece's prev with its next pointing back here. For
     * example, with lanePos 100 and distance 0, the new piece starts at 71. A nonzero distance is
     * used as given.
     */
    public final Item spawnAfter(int type, byte slot, int distance, int cellIndex) {
        Item item;
        if (distance == 0) {
            // Distance 0 places the new piece 29 units behind this one. Any previous prev link is
            // replaced without being relinked.
            distance = lanePos - 29;
        }
        item = new Item(type, slot, distance, cellIndex);
        prev = item;
        item.next = this;
        return item;
    }

    /**
     * Example: with lanePos 200, the new piece starts at 171, and every piece after it also
     * loses 29.
     */
    public final void insertAfter(int type, byte slot, int distance, int cellIndex) {
        Item nthItem = this;
        Item nxt = prev;
        // The distance argument only reaches the constructor; lanePos is then overwritten with
        // this piece's value.
        Item item = new Item(type, slot, distance, cellIndex);
        item.lanePos = lanePos;
        item.prev = nxt;
        item.next = nthItem;
        // Splices the new piece between this one and its old prev, which may be null.
        nthItem.prev = item;
        if (nxt != null) {
            nxt.next = item;
        }
        // Walks prev from the new piece, so only the new piece and those behind it shift. This
        // piece and everything on its next side keep their lanePos.
        for (Item itemToUpdate = item; itemToUpdate != null; itemToUpdate = itemToUpdate.prev) {
            itemToUpdate.lanePos -= 29;
        }
    }

    /**
     * Ordinary types, 104 and 107 accept only when accessSlot shares no bit with mask. For
     * example, mask 0b101 with access 0b010 gives 0, so true; access 0b100 gives 4, so false.
     * Types 101 and 102 refuse only an exact match with mask. Types 103, 105 and 106 always
     * accept, and any other special type refuses.
     */
    public final boolean canAccept(byte accessSlot) {
        int masked = accessSlot & mask;
        if (type >= 100 && type != 104 && type != 107) {
            if (type == 102 || type == 101) {
                if (accessSlot != mask) {
                    return true;
                }
                return false;
            }
            if (type == 103) {
                return true;
            } else if (type == 105) {
                return true;
            } else if (type == 106) {
                return true;
            }
            return false;
        } else {
            if (masked == 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * Moves toward entryCell by at most 16 per call. A reversed cell runs the other way, so the
     * position is mirrored with size - pos - 1. Always returns true.
     */
    public final boolean fallBy(int distance) {
        if (distance > 16) {
            distance = 16;
        }
        // lanePos drops before the check, so a piece pushed below zero keeps its pos, track and
        // track.item unchanged.
        lanePos -= distance;
        if (lanePos < 0) {
            return true;
        }
        // Clears the cell being left. This method never marks the new cell; step does that on its
        // next call.
        track.item = null;
        if (!track.reversed) {
            pos -= distance;
            if (pos < 0) {
                // An underflow carries into the entry cell. For example, pos 5 minus 8 is -3,
                // which becomes 3. On a non-reversed entry cell of size 20 that gives 20 - 3 - 1 =
                // 16.
                pos = -pos;
                // With no entry cell the piece stays in the old cell with the folded pos, and x
                // and y are recomputed there.
                if (track.entryCell == null) {
                    return true;
                }
                track = track.entryCell;
                if (!track.reversed) {
                    pos = track.size - pos - 1;
                }
            }
        } else {
            pos += distance;
            if (pos >= track.size) {
                // In a reversed cell an overrun past size wraps by subtracting size. For example,
                // size 10, pos 8 plus 5 gives 13, then 3.
                pos -= track.size;
                if (track.entryCell == null) {
                    return true;
                }
                track = track.entryCell;
                if (!track.reversed) {
                    pos = track.size - pos - 1;
                }
            }
        }
        int offset = track.getPatternStart();
        int length = track.getLength();
        int sequenceIndex = pos << 1;
        // An index outside 0 to length-1 puts the piece at (0,0) instead of reading Cell.offsets.
        if ((pos < length) && (pos >= 0)) {
            x = track.posX + Cell.offsets[sequenceIndex + offset];
            y = track.posY + Cell.offsets[sequenceIndex + offset + 1];
        } else {
            x = 0;
            y = 0;
        }
        return true;
    }

    /**
     * Moves toward exitCell by at most 15 per call, and complete pieces (state 6) never move.
     * Returns false only when the move would leave a blocked cell.
     */
    public final boolean step(int distance) {
        // Marks occupancy before the early returns, so a complete or stationary piece still claims
        // its cell.
        if (lanePos > 0) {
            track.item = this;
        }
        if (state == 6) {
            return true;
        }
        if (distance == 0) {
            return true;
        }
        if (distance > 15) {
            distance = 15;
        }
        // On the false return below, lanePos and pos keep the added distance.
        lanePos += distance;
        if (lanePos < 0) {
            return true;
        }
        if (!track.reversed) {
            pos += distance;
            if (pos >= track.size) {
                if (track.isEnd) {
                    return false;
                }
                // An overrun carries into exitCell. For example, size 20, pos 18 plus 5 gives 23,
                // then 3. A reversed exit cell of size 10 then gives 10 - 3 - 1 = 6.
                pos -= track.size;
                track.item = null;
                track = track.exitCell;
                track.item = this;
                if (track.reversed) {
                    pos = track.size - pos - 1;
                }
            }
        } else {
            pos -= distance;
            if (pos < 0) {
                if (track.isEnd) {
                    return false;
                }
                pos = -pos;
                track.item = null;
                track = track.exitCell;
                track.item = this;
                if (track.reversed) {
                    pos = track.size - pos - 1;
                }
            }
        }
        // Clamped at 0 before indexing, with no upper check against the cell length as fallBy has.
        if (pos < 0) {
            pos = 0;
        }
        int offset = track.getPatternStart();
        x = track.posX + Cell.offsets[offset + (pos << 1)];
        y = track.posY + Cell.offsets[offset + (pos << 1) + 1];
        track.item = this;
        return true;
    }

    public final void draw(Graphics g) {
        // Type 104 cycles frames 0 to 3 on every draw, even while lanePos is negative.
        if (type == 104) {
            ++frame;
            if (frame >= 4) {
                frame = 0;
            }
            for (int i = 0; i < 6; ++i) {
                if (parts[i] != null) {
                    parts[i].setFrame(frame);
                }
            }
        }
        if (lanePos < 0) {
            return;
        }
        // A single-part piece draws only parts[slot] at x,y and hides the shadow.
        if (state == 1) {
            parts[slot].setPosition(x, y);
            parts[slot].paint(g, Draw.clipRect);
            // A blinking piece toggles its visibility after each draw, seen on the next draw.
            if (blinking) {
                parts[slot].setVisible(!parts[slot].isVisible());
            } else {
                parts[slot].setVisible(true);
            }
            if (shadow != null) {
                shadow.setVisible(false);
            }
        } else if (state > 1) {
            if (parts[0] == null) {
                shadow.setVisible(true);
                shadow.setPosition(x, y);
                shadow.paint(g, Draw.clipRect);
            }
            for (int i = 0; i < 6; ++i) {
                if (parts[i] != null) {
                    // Multi-part pieces draw each present part offset from x,y by the per-slot
                    // tables in GameCanvas.
                    parts[i].setPosition(x + GameCanvas.partOffsetX[i], y + GameCanvas.partOffsetY[i]);
                    parts[i].paint(g, Draw.clipRect);
                    if (blinking) {
                        parts[i].setVisible(!parts[i].isVisible());
                    } else {
                        parts[i].setVisible(true);
                    }
                }
            }
        }
    }

    /**
     * Special types other than 104 and 107 finish at state 2; all other types finish at 6.
     */
    public final boolean isFinished() {
        if (type >= 100 && type != 104 && type != 107) {
            if (state == 2) {
                return true;
            }
        } else {
            if (state == 6) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same types always merge. Type 104 pairs with any ordinary type below 100 in either order.
     * Otherwise, either side being 103, 105 or 106 is enough. For example, 101 with 102 gives
     * false, 101 with 105 gives true, and 104 with 107 gives false.
     */
    public final boolean canMerge(Item item) {
        if (type == item.type) {
            return true;
        }
        if (type == 104) {
            if (item.type < 100) {
                return true;
            }
            return false;
        }
        if (item.type == 104) {
            if (type < 100) {
                return true;
            }
            return false;
        }
        if (type == 103 || item.type == 103) {
            return true;
        } else if (type == 105 || item.type == 105) {
            return true;
        } else if (type == 106 || item.type == 106) {
            return true;
        }
        return false;
    }

    /**
     * Fills the first empty part with a sprite for this type. With all six filled, the scan passes
     * index 5 and throws ArrayIndexOutOfBoundsException.
     */
    public final void addPart() {
        int index = 0;
        for (index = 0; parts[index] != null; ++index) {
        }
        parts[index] = new Sprite(IMAGE_IDS[index]);
        parts[index].setFrame(type);
        parts[index].moveBy(parts[index].getWidth() / 2, parts[index].getHeight() / 2);
        ++state;
        mask |= (1 << SLOT_INDEX[index]);
    }

    public final void merge(Item item) {
        Cell itemTrack = null;
        // This piece is type 104 and adopts the other's type. It rebuilds its own parts with that
        // type's frame, then takes the other's sprites where present.
        if (type == 104 && item.type != 104) {
            type = item.type;
            for (int i = 0; i < parts.length; ++i) {
                if (parts[i] != null) {
                    parts[i] = new Sprite(IMAGE_IDS[i]);
                    parts[i].setFrame(type);
                    parts[i].moveBy(parts[i].getWidth() / 2, parts[i].getHeight() / 2);
                }
                if (item.parts[i] != null) {
                    parts[i] = item.parts[i];
                }
            }
            state += item.state;
            mask |= item.mask;
            itemTrack = item.track;
        } else if (item.type == 104 && type != 104) {
            for (int i = 0; i < parts.length; ++i) {
                if (item.parts[i] != null) {
                    parts[i] = new Sprite(IMAGE_IDS[i]);
                    parts[i].setFrame(type);
                    parts[i].moveBy(parts[i].getWidth() / 2, parts[i].getHeight() / 2);
                }
            }
            state += item.state;
            mask |= item.mask;
            itemTrack = item.track;
        } else {
            for (int i = 0; i < parts.length; ++i) {
                if (item.parts[i] != null) {
                    parts[i] = item.parts[i];
                }
            }
            state += item.state;
            mask |= item.mask;
            itemTrack = item.track;
        }
        // The absorbed piece's cell is cleared, while this piece keeps its own track.
        itemTrack.item = null;
        if (item.maxDepth > maxDepth) {
            maxDepth = item.maxDepth;
        }
        if (item.depth > depth) {
            depth = item.depth;
        }
        // For example, depths 1 and 2 with maxDepths 2 and 3 give maxDepth 3 and depth 3.
        ++depth;
        if (depth > maxDepth) {
            maxDepth = depth;
        }
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void resetDepth() {
        depth = 0;
    }

}
