/*
 * Holds one parsed animation table: its boxes, its frame bytes, and per-row frame lists with
 * durations.
 */
package app.game;

class FrameTable {
    byte boxCount;
    byte flags;
    short[][] boxes;
    byte loopCount;
    byte rowCount;
    byte shapeType;
    byte[][] frameData;
    byte[][] loops;
    byte[][] rowData;

    FrameTable() {
    }
}
