/*
 * Uses the same pooling scheme with 24 TimedSprites, eight each of types 4, 5 and 6, and a 12-slot
 * pattern that defaults to type 4 and is picked by levelType and level. spawn(-1) follows the
 * pattern from the random cursor set in clear, while spawn with a type searches for that type
 * directly.
 */
package game;

public final class TypedSpawnQueue extends ActorPool {

   int[] slotTypes = new int[12];
   int cursor;
   

   public TypedSpawnQueue(GameContext context) 
   {
      super(context, 24);
      int i = 0;

      try
      {
         // An exception while creating any sprite stops the filling and keeps the sprites added
         // before it.
         for (; i < 8; ++i)
         {
            this.enqueue(new TimedSprite(this.gameContext, this.gameContext.coffeeSheet, this, 4));
            this.enqueue(new TimedSprite(this.gameContext, this.gameContext.guitarSheet, this, 5));
            this.enqueue(new TimedSprite(this.gameContext, this.gameContext.gunSheet, this, 6));
         }
      }
      catch (RuntimeException ex)
      {
         ex.printStackTrace();
      }
   }

   public final void clear() 
   {
      super.clear();
      fillPattern();
      cursor = gameContext.getRandom().nextInt() % 12;
   }

   private void fillPattern() 
   {
      for (int i = 0; i < 12; i++)
        slotTypes[i] = 4;

      if (gameContext.levelType == 2) 
      {
         // levelType 2 uses this pattern at any level: type 5 at slots 1, 5 and 9, and type 6 at
         // slots 3, 7 and 11.
         for (int j = 0; j < 3; ++j) 
         {
           slotTypes[j * 4 + 1] = 5;
           slotTypes[j * 4 + 3] = 6;
        }
      } 
      else
      {
         switch (gameContext.level) 
         {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
               // Levels 11 to 15 put type 5 at slots 2, 5, 8 and 11; lower levels keep type 4
               // everywhere.
               for (int j = 2; j < 12; j += 3)
                  slotTypes[j] = 5;
               break;
            default:
               if (gameContext.level > 15) 
               {
                  for (int j = 0; j < 3; ++j) 
                  {
                     slotTypes[j * 4 + 1] = 5;
                     slotTypes[j * 4 + 3] = 6;
                  }
               }
               break;
         }
      }
   }

   final TimedSprite spawn(int i)
   {
      TimedSprite timedscene = (TimedSprite)super.obtain();
      // The pending count is read after the first obtain, and it bounds both search loops below.
      int j = pendingCount;
      if (timedscene != null)
      {
         if (i == -1)
         {
            cursor %= 12;
            int tries = 0;
            while (timedscene.getType() != slotTypes[cursor])
            {
               tries++;
               super.release(timedscene);
               if ((timedscene = (TimedSprite)super.obtain()) == null)
                  return null;
               if (tries > j)
               {
                  super.release(timedscene);
                  return null;
               }
            }
            ++cursor;
            return timedscene;
         }
         int tries = 0;
         // Each mismatch is released and another sprite obtained; after more than j swaps the
         // search gives up, releases the last one and returns null.
         while (timedscene.getType() != i)
         {
            tries++;
            super.release(timedscene);
            if ((timedscene = (TimedSprite)super.obtain()) == null)
               return null;
            if (tries > j)
            {
               super.release(timedscene);
               return null;
            }
         }
         return timedscene;
      }
      return null;
   }

}
