/*
 * Tracks playback within one row of a FrameTable: the row, the step within it, the tick within the
 * step, and the boxes of the loaded frame. loadRow starts a row at step 0. step counts ticks and
 * moves to the next step, wrapping around, when the tick reaches that step's duration. loadFrame
 * decodes a frame and sets flags bit 2, plus bit 4 if the frame has a target box. Sprite clears
 * flags before each call and reads them afterwards.
 */
package app.game;

class AnimCursor {
    int stepDuration;
    int stepTick;
    /**
     * rowIndex is the requested row and currentRow the one playing. step reloads when they differ.
     */
    int rowIndex;
    int currentRow;
    /**
     * This is the last frame index loaded, or -1 when there is none, in which case draw does
     * nothing.
     */
    int loadedFrame;
    int stepIndex;
    short[] boxValues = new short[6];
    byte mirror;
    int flags;
    byte[] targetBox = new byte[4];
    byte[][] boxes;
    int frameGroup;
    int tableIndex;

    void select(int tableIndex, int rowIndex) {
        this.tableIndex = tableIndex;
        this.rowIndex = rowIndex;
        loadRow(true);
    }

    void draw(int x, int y, int drawFlags, boolean clipToView) {
        if (loadedFrame < 0) {
            return;
        }
        FrameTable table = Sprite.frameTables[tableIndex];
        byte[] data = table.frameData[loadedFrame];
        BattleCanvas.drawSprite(BattleCanvas.animImages[table.shapeType], x, y, data, table.boxes, (drawFlags & 1) != 0, false, clipToView);
    }

    void loadRow(boolean slide) {
        if (rowIndex >= Sprite.frameTables[tableIndex].rowCount) {
            return;
        }

        FrameTable table = Sprite.frameTables[tableIndex];
        byte[] row = table.rowDurations[rowIndex];
        int steps = table.rowFrames[rowIndex][0] & 255;

        flags = 0;
        if (slide) {
            if ((table.flags & 1) != 0) {
                flags |= 1;
                mirror = (byte)((row[0] & 240) >> 4);
                for (int i = 0; i < 6; i++) {
                    if (i < row.length - 1) {
                        if (row[1 + i] < 0) {
                            // The sign is kept and the magnitude is multiplied by 32. Example: -3
                            // becomes -96.
                            boxValues[i] = (short)(-(-row[1 + i] << 5));
                        } else {
                            boxValues[i] = (short)(row[1 + i] << 5);
                        }
                    }
                }
            }
        }
        stepIndex = 0;
        currentRow = rowIndex;

        if (steps > 0) {
            loadFrame(table.rowFrames[rowIndex][1] & 255);
        } else {
            // A row without steps leaves nothing to draw.
            loadedFrame = -1;
        }
    }

    void loadFrame(int frameIdx) {
        byte[] frameBytes = Sprite.frameTables[tableIndex].frameData[frameIdx];

        // The duration comes from rowDurations at stepIndex + 1, and the tick restarts at 0.
        stepDuration = Sprite.frameTables[tableIndex].rowDurations[currentRow][stepIndex + 1];
        stepTick = 0;
        flags |= 2;

        byte boxCount = frameBytes[0];
        boxes = new byte[boxCount][];
        for (int i = 0; i < boxCount; i++) {
            boxes[i] = new byte[4];
            for (int j = 0; j < 4; j++) {
                boxes[i][j] = frameBytes[1 + i * 4 + j];
            }
        }

        if (frameBytes[1 + 4 * boxCount] != 0) {
            flags |= 4;
            for (int i = 0; i < 4; i++) {
                targetBox[i] = frameBytes[1 + 4 * boxCount + 1 + i];
            }
        }
        loadedFrame = frameIdx;
    }

    void step(boolean slide) {
        // Because the tick increments first, a duration of 3 moves to the next step on the third
        // call after a load.
        stepTick++;
        if (rowIndex != currentRow) {
            loadRow(slide);
            return;
        }

        if (stepTick == stepDuration) {
            byte[] frames = Sprite.frameTables[tableIndex].rowFrames[rowIndex];
            stepIndex++;
            if (stepIndex == (frames[0] & 255)) {
                stepIndex = 0;
            }
            if ((frames[0] & 255) > 0) {
                loadFrame(frames[stepIndex + 1] & 255);
            }
        }
    }
}
