/*
 * Checks the world's actor pool: allocating raises the count and hands out slot numbers from 100
 * up, releasing removes an actor by moving the last one into its place, and a chest placed far
 * away spawns once the hero comes near. It also checks the sort by targetY.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActorPoolTest {

    @Test
    public void actorsTakeAndGiveBackPoolSlotsAndSpawnWhenTheirAreaComesIntoView() throws Exception {
        GameDriver.newGame();
        assertNull("the far chest is not spawned", GameDriver.object(2));
        int count = WorldMap.actorCount;
        Sprite poof = WorldMap.allocateActor(14, false);
        Sprite other = WorldMap.allocateActor(14, false);
        assertEquals(count + 2, WorldMap.actorCount);
        assertEquals(14, poof.kind);
        assertTrue("a spawned actor takes a slot from 100 on", poof.spawnIndex >= 100 && other.spawnIndex > poof.spawnIndex);
        assertTrue(WorldMap.findActorBySlot(poof.spawnIndex) == poof);
        int slot = poof.spawnIndex;
        WorldMap.releaseActor(poof, false);
        assertEquals(count + 1, WorldMap.actorCount);
        assertNull(WorldMap.findActorBySlot(slot));
        // Release keeps the list without gaps: other, last of count + 1 actors, moves into the
        // freed index count.
        assertTrue("the last actor fills the freed place", WorldMap.sprites[count] == other);
        assertTrue(WorldMap.findActorBySlot(other.spawnIndex) == other);
        // -1 is never handed out as a slot, so the lookup finds nothing.
        assertNull(WorldMap.findActorBySlot(-1));
        WorldMap.releaseActor(other, false);

        GameDriver.placeHero(38, 14, 6);
        GameDriver.frames(60);
        assertNotNull("it spawns when its area comes into view", GameDriver.object(2));
    }

    @Test
    public void actorsSortByTheirGroundLine() {
        Sprite list[] = new Sprite[6];
        // Two equal 10s and a 0 check that ties and the smallest value sort in ascending order;
        // 90, the largest, must end last.
        int ys[] = { 50, 10, 40, 10, 90, 0 };
        for (int i = 0; i < list.length; i++) {
            list[i] = new Sprite();
            list[i].targetY = ys[i];
        }
        WorldMap.quickSortActors(0, list.length - 1, list);
        for (int i = 1; i < list.length; i++) {
            assertTrue(list[i - 1].targetY <= list[i].targetY);
        }
        assertEquals(90, list[5].targetY);
    }
}
