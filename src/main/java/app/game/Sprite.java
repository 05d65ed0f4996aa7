/*
 * Sprites pair a screen position with an animation cursor that plays frames from shared tables
 * parsed out of the packed bytes in BattleCanvas.spriteData. loadTable fills a static slot once.
 * setState then allocates the cursor and box arrays and selects a table and row, so it must run
 * before advance, render or any collision test. Each advance applies the pending offsets, steps
 * the cursor and copies the new frame's collision and target boxes into the sprite, mirroring them
 * when flipFlags asks. Collision tests add these box offsets to posX and posY and compare edges
 * inclusively.
 */
package app.game;

public class Sprite {
    /**
     * All sprites share these 28 slots, indexed by the tableIndex given to loadTable and later
     * held in tableIndex and cursor.tableIndex.
     */
    public static FrameTable[] frameTables = new FrameTable[28];
    public byte moveDirection;
    public byte sequence;
    public short tick;
    public byte frameGroup;
    public short posX = 0;
    public short posY = 0;
    public short state;
    public byte spriteType;
    public byte lastState;
    public int tableIndex;
    public short currentRow;
    public byte weapon;
    public short speedX;
    public byte priority;
    public short speedLimit;
    public short animId;
    public AnimCursor cursor;
    /**
     * Left, top, right and bottom offsets from posX/posY. It is null until setState and after
     * reset, so collision methods need setState first.
     */
    byte[] collisionBox;
    /**
     * Same layout as collisionBox, but only advance fills it, and only when the new frame carries
     * a target box.
     */
    byte[] targetBox;
    public boolean falling;
    public short cycle;
    public short speedY;
    public short gravity;
    public int savedIndex;
    public short hitX;
    public short hitY;
    public boolean finished;
    public boolean active;
    /**
     * Added to the position at the start of every advance. applyState zeroes pendingDx and
     * pendingDy, and no other code here writes them.
     */
    int pendingDx;
    int pendingDy;
    public boolean stopped;
    public byte groupId;
    public boolean hidden;
    /**
     * Bit 1 mirrors boxes horizontally and bit 4 vertically in applyState. render passes only
     * these two bits (mask 5) to the cursor.
     */
    short flipFlags;

    /**
     * A value of -1 marks no type, table, row, group or saved index chosen yet.
     */
    public Sprite() {
        this.stopped = false;
        this.state = 0;
        this.speedLimit = 200;
        this.finished = false;
        this.active = false;
        this.priority = 0;
        this.hidden = false;
        this.moveDirection = 0;
        this.sequence = 0;
        this.tick = 0;
        this.frameGroup = 0;
        this.spriteType = -1;
        this.lastState = -1;
        this.tableIndex = -1;
        this.savedIndex = -1;
        this.groupId = -1;
        this.currentRow = -1;
        this.weapon = 0;
        this.cycle = 0;
        this.speedX = 0;
        this.speedY = 0;
        this.animId = 0;
        this.hitX = 0;
        this.hitY = 0;
        this.falling = false;
        this.cursor = null;
        this.collisionBox = null;
        this.targetBox = null;
        this.pendingDx = 0;
        this.pendingDy = 0;
    }

    // Parses a packed animation table into the given slot; a slot already filled is only flagged.
    static void loadTable(int spriteIndex, int shapeType, int tableIndex) {
        // spriteIndex picks the raw bytes, and a null entry leaves the slot untouched.
        byte[] data = BattleCanvas.spriteData[spriteIndex];
        if (data == null) {
            return;
        }
        // A filled slot is not parsed again, so the first caller's shapeType and data stay in
        // force.
        if (frameTables[tableIndex] != null) {
            frameTables[tableIndex].flags |= 2;
            return;
        }
        FrameTable table = new FrameTable();
        frameTables[tableIndex] = table;
        table.shapeType = (byte)shapeType;
        // Byte 2 holds the box count. From offset 3, each box takes 8 bytes: four big-endian
        // shorts.
        table.boxCount = data[2];
        int boxTotal = table.boxCount & 255;
        table.boxes = new short[boxTotal][];
        int pos = 3;
        for (int b = 0; b < boxTotal; b++) {
            table.boxes[b] = new short[4];
            table.boxes[b][0] = readShort(data, pos + 0);
            table.boxes[b][1] = readShort(data, pos + 2);
            table.boxes[b][2] = readShort(data, pos + 4);
            table.boxes[b][3] = readShort(data, pos + 6);
            pos += 8;
        }
        // Next comes the frame count, then the frames. Each frame holds a box count n, then 4n box
        // bytes, then a target flag, then four target bytes when the flag is nonzero, then a count
        // m and 4m bytes.
        table.frameCount = data[pos];
        pos++;
        int frameTotal = table.frameCount & 255;
        table.frameData = new byte[frameTotal][];
        for (int f = 0; f < frameTotal; f++) {
            byte boxN = data[pos];
            int frameLen;
            // Frames without a target box get four zero bytes inserted so all frames share one layout.
            if (data[pos + 1 + 4 * boxN] == 0) {
                // Example: with n=1, flag 0 and m=2, the frame is 1+4+1+1+8 = 15 source bytes, and
                // a 19-byte array is allocated for it.
                frameLen = 1 + 4 * boxN + 1 + 1 + 4 * (data[pos + 1 + 4 * boxN + 1] & 255);
                table.frameData[f] = new byte[frameLen + 4];
                // The copy runs up to and including the flag. The rest lands after a four-byte gap
                // that stays zero.
                System.arraycopy(data, pos, table.frameData[f], 0, 1 + 4 * boxN + 1);
                System.arraycopy(data, pos + 1 + 4 * boxN + 1, table.frameData[f], 1 + 4 * boxN + 1 + 4, frameLen - (1 + 4 * boxN + 1));
            } else {
                frameLen = 1 + 4 * boxN + 1 + 4 + 1 + 4 * (data[pos + 1 + 4 * boxN + 1 + 4] & 255);
                table.frameData[f] = new byte[frameLen];
                System.arraycopy(data, pos, table.frameData[f], 0, frameLen);
            }
            // pos moves by the source length, not the stored length.
            pos += frameLen;
        }
        // Each row is a count c followed by c byte pairs. rowFrames[k] takes the first byte of each
        // pair (frame indices) and rowDurations[k] the second (step durations), each with c at
        // index 0. Example: bytes 2,5,3,6,4 give rowFrames [2,5,6] and rowDurations [2,3,4].
        table.rowCount = data[pos];
        pos++;
        int rowTotal = table.rowCount & 255;
        table.rowFrames = new byte[rowTotal][];
        table.rowDurations = new byte[rowTotal][];
        for (int k = 0; k < rowTotal; k++) {
            int len = 1 + (data[pos + 0] & 255);
            table.rowFrames[k] = new byte[len];
            table.rowFrames[k][0] = data[pos + 0];
            int off = 1;
            for (int r = 1; r <= data[pos + 0]; r++) {
                table.rowFrames[k][r] = data[pos + off];
                off += 2;
            }
            table.rowDurations[k] = new byte[len];
            table.rowDurations[k][0] = data[pos + 0];
            int off2 = 2;
            for (int r = 1; r <= data[pos + 0]; r++) {
                table.rowDurations[k][r] = data[pos + off2];
                off2 += 2;
            }
            if (k < rowTotal - 1) {
                // A row spans 1 + 2c = 2*len - 1 source bytes. The last row does not advance pos
                // because nothing is read after it.
                pos += 2 * len - 1;
            }
        }
    }

    // Reads a big-endian 16-bit value.
    public static final short readShort(byte[] data, int pos) {
        // The high byte is made unsigned and shifted left by 8, and a negative low byte is
        // corrected by 256. Example: bytes 0x01,0xFF give 256 - 1 + 256 = 511.
        short high = (short)data[pos++];
        if (high < 0) {
            high = (short)(high + 256);
        }
        short result = (short)((short)(high << 8) + data[pos]);
        if (data[pos] < 0) {
            result = (short)(result + 256);
        }
        return result;
    }

    /**
     * Clearing cursor and collisionBox means setState must run again before any animation or
     * collision call.
     */
    public void reset() {
        this.posX = -1;
        this.posY = -1;
        this.tableIndex = -1;
        this.cursor = null;
        this.collisionBox = null;
    }

    /**
     * The rectangle is given as x, y, width, height, and touching edges count as overlap. Example:
     * posX 10 with box -5..5 spans 5..15, so x=15 with w=4 overlaps.
     */
    boolean overlapsRect(int x, int y, int w, int h) {
        if (posX + collisionBox[2] < x) {
            return false;
        }
        if (x + w < posX + collisionBox[0]) {
            return false;
        }
        if (y + h < posY + collisionBox[1]) {
            return false;
        }
        return posY + collisionBox[3] >= y;
    }

    boolean overlaps(Sprite other) {
        if (other == null) {
            return false;
        }
        // The other sprite's collision box is turned into an absolute rectangle. A null other
        // returns false.
        return this.overlapsRect(other.posX + other.collisionBox[0],
                other.posY + other.collisionBox[1],
                other.collisionBox[2] - other.collisionBox[0],
                other.collisionBox[3] - other.collisionBox[1]);
    }

    /**
     * Draws at the given coordinates, not at posX/posY.
     */
    void render(int x, int y, boolean clipToView) {
        cursor.draw(x, y, flipFlags & 5, clipToView);
    }

    public int getStepCount() {
        // The step count of the cursor's current row is kept in rowFrames[row][0].
        return frameTables[cursor.tableIndex].rowFrames[cursor.currentRow][0];
    }

    public int getFrameIndex() {
        return cursor.stepIndex;
    }

    /**
     * values[0] is the table, values[1] the row, and values[3] and values[4] the position.
     * values[2] is not read here.
     */
    private void applyState(int[] values) {
        tableIndex = values[0];
        currentRow = (short)values[1];
        posX = (short)values[3];
        posY = (short)values[4];
        // Clearing flags first means bit 2 reflects only the frame load done by select.
        cursor.flags = 0;
        cursor.select(tableIndex, currentRow);
        if ((cursor.flags & 2) != 0) {
            if ((flipFlags & 1) != 0) {
                collisionBox[0] = (byte)(-cursor.boxes[0][2]);
                collisionBox[2] = (byte)(-cursor.boxes[0][0]);
            } else {
                collisionBox[0] = cursor.boxes[0][0];
                collisionBox[2] = cursor.boxes[0][2];
            }
            if ((flipFlags & 4) != 0) {
                collisionBox[1] = (byte)(-cursor.boxes[0][3]);
                collisionBox[3] = (byte)(-cursor.boxes[0][1]);
            } else {
                collisionBox[1] = cursor.boxes[0][1];
                collisionBox[3] = cursor.boxes[0][3];
            }
        }
        pendingDx = 0;
        pendingDy = 0;
    }

    /**
     * Each call gives the sprite a fresh cursor and fresh box arrays, so no two sprites share
     * them.
     */
    public void setState(int[] values) {
        cursor = new AnimCursor();
        collisionBox = new byte[4];
        targetBox = new byte[4];
        applyState(values);
    }

    public boolean collidesWith(Sprite other) {
        // The target box becomes an absolute rectangle. Width and height are taken as absolute
        // values, so reversed edges still give a nonnegative size.
        return other.overlapsRect(posX + targetBox[0], posY + targetBox[1], Math.abs(targetBox[2] - targetBox[0]), Math.abs(targetBox[3] - targetBox[1]));
    }

    public boolean isAnimationEnd() {
        // True only on the last tick of the last step. Example: with 3 steps and a final duration
        // of 4, it holds when stepIndex is 2 and stepTick is 3.
        return cursor.stepIndex == (frameTables[cursor.tableIndex].rowFrames[cursor.currentRow][0] - 1) && cursor.stepTick == cursor.stepDuration - 1;
    }

    public void move(int dx, int dy) {
        // dx and dy act as magnitudes, and the direction picks the axis and sign. Any value
        // outside 0 to 7 leaves the position unchanged.
        switch (moveDirection) {
            case 0:
                posX -= dx;
                break;
            case 1:
                posX += dx;
                break;
            case 2:
                posY -= dy;
                break;
            case 3:
                posY += dy;
                break;
            case 4:
                posX -= dx;
                posY -= dy;
                break;
            case 5:
                posX -= dx;
                posY += dy;
                break;
            case 6:
                posX += dx;
                posY -= dy;
                break;
            case 7:
                posX += dx;
                posY += dy;
        }
    }

    public void advance() {
        this.posX += pendingDx;
        this.posY += pendingDy;
        // Flags are cleared so that after step, bit 2 means a new frame was loaded and bit 4 means
        // that frame has a target box.
        cursor.flags = 0;
        cursor.step(true);
        if ((cursor.flags & 2) != 0) {
            if ((flipFlags & 1) != 0) {
                // Mirroring swaps and negates the left and right edges so left stays at most
                // right. Example: -3..7 becomes -7..3.
                collisionBox[0] = (byte)(-cursor.boxes[0][2]);
                collisionBox[2] = (byte)(-cursor.boxes[0][0]);
            } else {
                collisionBox[0] = cursor.boxes[0][0];
                collisionBox[2] = cursor.boxes[0][2];
            }
            collisionBox[1] = cursor.boxes[0][1];
            collisionBox[3] = cursor.boxes[0][3];
        }
        if ((cursor.flags & 4) != 0) {
            if ((flipFlags & 1) != 0) {
                targetBox[0] = (byte)(-cursor.targetBox[2]);
                targetBox[2] = (byte)(-cursor.targetBox[0]);
            } else {
                targetBox[0] = cursor.targetBox[0];
                targetBox[2] = cursor.targetBox[2];
            }
            targetBox[1] = cursor.targetBox[1];
            targetBox[3] = cursor.targetBox[3];
        }
    }

    public void setRow(int row) {
        // Nothing happens for the row already playing. Otherwise loadRow restarts it at step 0.
        if (currentRow != row) {
            cursor.rowIndex = row;
            cursor.loadRow(true);
            currentRow = (short)row;
        }
    }

    public void setStep(int step) {
        // stepIndex must be set before loadFrame, which reads that step's duration from
        // rowDurations at stepIndex + 1.
        cursor.stepIndex = step;
        cursor.loadFrame(frameTables[tableIndex].rowFrames[cursor.currentRow][cursor.stepIndex + 1] & 255);
    }

    public void setPosition(int x, int y) {
        posX = (short)x;
        posY = (short)y;
    }

    public void setDirection(int direction) {
        // tick restarts only when the sequence actually changes.
        if (sequence == direction) {
            return;
        }
        sequence = (byte)direction;
        tick = 0;
    }
}
