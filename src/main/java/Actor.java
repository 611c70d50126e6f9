/**
 * One character on the map (or the scope, or the block being pushed).
 */
final class Actor {

    int tileX;
    int tileY;
    int nextTileX;
    int nextTileY;
    // pixel offset while walking from the tile to the next one
    int offsetX;
    int offsetY;
    // 0 up, 1 down, 2 left, 3 right (4: the scope at rest)
    byte direction;
    // 0 standing, 1 walking, 2 pushing, 3 pulling
    int pose;
    boolean holding;
    boolean triggered;
    int health;
    int maxHealth;
    int viewOpening;
    SpriteAnimation[][] animations;
}
