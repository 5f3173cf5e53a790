/*
 * Exercises WorldMap's grid arithmetic directly, without starting the game. Fine cells pack as x
 * << 16 plus y, and diamond centres sit at 3k + 2. Each test sets the static grid fields it relies
 * on, covering snapping, collision indices, pixel conversion, diagonal steps, cell marking and the
 * follow camera.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GridTest {

    static int cell(int x, int y) {
        return (x << 16) + y;
    }

    @Test
    public void cellsNormalizeToTheirCentreAndMapToCollisionEntries() {
        assertEquals(cell(5, 5), WorldMap.normalizeCell(5, 5));
        assertEquals("a fine cell right of a centre", cell(2, 5), WorldMap.normalizeCell(4, 5));
        assertEquals(cell(5, 5), WorldMap.normalizeCell(6, 6));
        assertEquals(cell(8, 2), WorldMap.normalizeCell(7, 3));
        assertEquals(cell(2, 2), WorldMap.normalizeCell(3, 1));
        // toCellIndex reads the static gridCols, so it is set first; with 4 columns the expected
        // index of (11, 11) is 4 * 2 + 3.
        WorldMap.gridCols = 4;
        assertEquals(0, WorldMap.toCellIndex(2, 2));
        assertEquals("odd rows take the second entry of a pair", 1, WorldMap.toCellIndex(5, 5));
        assertEquals(2, WorldMap.toCellIndex(8, 2));
        assertEquals(4 * 2 + 3, WorldMap.toCellIndex(11, 11));
    }

    @Test
    public void pixelsAndCellsConvertBothWays() {
        // Each fine step is 4 pixels across and 2 down from (12, 6) at fine cell (2, 2), so (5, 5)
        // lands at (12 + 3 * 4, 6 + 3 * 2).
        assertEquals(cell(12, 6), WorldMap.cellToPixel(2, 2));
        assertEquals(cell(24, 12), WorldMap.cellToPixel(5, 5));
        assertEquals(cell(2, 2), WorldMap.pixelToCell(12, 6));
        // Pixel (17, 8) is 5 and 2 pixels past the (2, 2) centre, which rounds down to fine cell
        // (3, 3).
        assertEquals("between two centres", cell(3, 3), WorldMap.pixelToCell(17, 8));
        assertEquals(cell(5, 5), WorldMap.pixelToCell(24, 12));
        assertEquals(-1, WorldMap.pixelToCell(1, 0));
    }

    @Test
    public void stepsMoveAlongTheDiagonalsOfTheFacing() {
        // Facings 9, 6, 12 and 3 are the up-left, down-right, up-right and down-left diagonals.
        // offsetCell moves three fine cells after snapping an off-centre start such as (6, 6) to
        // (5, 5).
        assertEquals("up-left: one cell", cell(2, 2), WorldMap.offsetCell(5, 5, 9));
        assertEquals("down-right", cell(8, 8), WorldMap.offsetCell(5, 5, 6));
        assertEquals("up-right", cell(8, 2), WorldMap.offsetCell(5, 5, 12));
        assertEquals("from an off-centre cell", cell(2, 8), WorldMap.offsetCell(6, 6, 3));
        assertEquals("one fine step", cell(4, 4), WorldMap.stepCell(5, 5, 9));
        assertEquals(cell(6, 4), WorldMap.stepCell(5, 5, 12));
    }

    @Test
    public void cellsAreMarkedWithTheirActorAndCleared() {
        WorldMap.gridCols = 4;
        WorldMap.collisionCount = 4 * 4 * 2;
        // Every entry starts at 10, so a mark shows as 128 plus the actor number shifted left 8 on
        // top of it, and clearing gives back exactly 10.
        WorldMap.collisionFlags = new short[WorldMap.collisionCount];
        for (int i = 0; i < WorldMap.collisionCount; i++) {
            WorldMap.collisionFlags[i] = 10;
        }
        WorldMap.markCell(8, 8, 3);
        assertEquals(10 + 128 + (3 << 8), WorldMap.getCollision(8, 8));
        WorldMap.clearCell(8, 8);
        assertEquals(10, WorldMap.getCollision(8, 8));
        WorldMap.markArea(11, 11, 2, 0, 9);
        assertEquals("a line along the up-right diagonal", 10 + 128 + (2 << 8), WorldMap.getCollision(14, 8));
        assertEquals(10 + 128 + (2 << 8), WorldMap.getCollision(8, 14));
        assertEquals(10, WorldMap.getCollision(8, 8));
        WorldMap.clearArea(11, 11, 0, 9);
        assertEquals(10, WorldMap.getCollision(14, 8));
        WorldMap.markArea(11, 11, 1, 1, 0);
        assertEquals("a block of nine", 10 + 128 + (1 << 8), WorldMap.getCollision(8, 8));
        assertEquals(10 + 128 + (1 << 8), WorldMap.getCollision(11, 17));
        assertEquals(10, WorldMap.getCollision(17, 17));
        WorldMap.clearArea(11, 11, 1, 0);
        assertEquals(10, WorldMap.getCollision(8, 8));
        assertEquals("outside the grid", 30, WorldMap.getCollision(2, 200));
    }

    @Test
    public void theCameraFollowsSmoothlyAndStaysOnTheMap() {
        WorldMap.clampMinX = 0;
        WorldMap.clampMinY = 0;
        WorldMap.clampMaxX = 400;
        WorldMap.clampMaxY = 300;
        WorldMap.cameraX = 100;
        WorldMap.cameraY = 100;
        Sprite focus = new Sprite();
        WorldMap.focusActor = focus;
        focus.posX = 300 << 8;
        focus.posY = 100 << 8;
        // With smoothing on, each axis moves at most 8 pixels toward its target: x from 100 to
        // 108, y from 100 to 92.
        WorldMap.clampCamera(true);
        assertEquals("eight pixels a frame at most", 108, WorldMap.cameraX);
        assertEquals(92, WorldMap.cameraY);
        WorldMap.clampCamera(false);
        // Without smoothing the camera goes straight there: 180 keeps the focus 120 pixels from
        // the left edge, and y is held at clampMinY.
        assertEquals("the focus in the middle", 180, WorldMap.cameraX);
        assertEquals(0, WorldMap.cameraY);
        focus.posX = 1000 << 8;
        focus.posY = 1000 << 8;
        WorldMap.clampCamera(false);
        assertEquals(400, WorldMap.cameraX);
        assertEquals(300, WorldMap.cameraY);
        // focusActor is static, so it is reset to keep this sprite from steering the camera in
        // later tests.
        WorldMap.focusActor = null;
    }
}
