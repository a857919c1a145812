/*
 * Fills a pool of capacity 20 with ten effects of each phase. Phase 0 effects use the poof sheet
 * and phase 1 effects use the context's chest sheet.
 */
package game;

public final class PoofPool extends SpritePool {
  SpriteSheet poofSprite;
  
  public PoofPool(GameContext gameContext) {
    super(gameContext, 20);
    poofSprite = new SpriteSheet(context, "/poof.png", "/poof.dat", true);
    for (int index = 0; index < 10; index++) {
      PoofEffect poofEffect;
      (poofEffect = new PoofEffect(context, poofSprite, this)).setPhase(0);
      release(poofEffect);
      PoofEffect poofEffect1;
      (poofEffect1 = new PoofEffect(context, context.chestSheet, this)).setPhase(1);
      release(poofEffect1);
    } 
  }
  
  /**
   * Acquires effects and puts back each one whose phase differs from type. It returns null when
   * the pool yields nothing or after more than getPoolCount mismatches, so callers must handle
   * null.
   */
  public final PoofEffect takeByType(int type) {
    PoofEffect poofEffect;
    if ((poofEffect = (PoofEffect)super.acquire()) == null)
      return null; 
    int tries = 0;
    int poolCount = getPoolCount();
    while (poofEffect.getPhase() != type) {
      tries++;
      deactivate(poofEffect);
      if ((poofEffect = (PoofEffect)super.acquire()) == null)
        return null; 
      if (tries > poolCount) {
        deactivate(poofEffect);
        return null;
      } 
    } 
    return poofEffect;
  }
}
