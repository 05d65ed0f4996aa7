/*
 * Holds one parsed animation table: its boxes, its frame bytes, and per-row frame lists with
 * durations.
 */
package app.game;

class FrameTable {
    byte boxCount;
    byte flags;
    short[][] boxes;
    byte frameCount;
    byte rowCount;
    byte shapeType;
    byte[][] frameData;
    byte[][] rowFrames;
    byte[][] rowDurations;

    FrameTable() {
    }
}
