/*
 * Keeps a pool of 32 TimedSprites, eight each of types 1, 0, 2 and 3, and hands out one of a
 * wanted type by cycling the others back through the pool. clear resets the pool, builds a 12-slot
 * type pattern for the current level and picks a random starting cursor. spawn(-1) then follows
 * that pattern slot by slot.
 */
package game;

public final class PatternSpawnQueue extends ActorPool
{
   int[] slotTypes = new int[12];
   int cursor;


   public PatternSpawnQueue(GameContext context)
   {
      super(context, 33);
      int i = 0;

      try
      {
         for (; i < 8; ++i)
         {
            // An exception while creating any sprite ends the filling and leaves the sprites
            // already enqueued.
            this.enqueue(new TimedSprite(this.gameContext, this.gameContext.cameraSheet, this, 1));
            this.enqueue(new TimedSprite(this.gameContext, this.gameContext.sandwichSheet, this, 0));
            this.enqueue(new TimedSprite(this.gameContext, this.gameContext.dollSheet, this, 2));
            this.enqueue(new TimedSprite(this.gameContext, this.gameContext.recordSheet, this, 3));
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
      for (int i = 0; i < 12; ++i)
         slotTypes[i] = 0;

      switch (gameContext.level)
      {
         case 7:
         case 8:
            // Levels 7 and 8 put type 3 at slots 2, 5, 8 and 11. Levels below 7 keep every slot at
            // type 0.
            for (int k = 2; k < 12; k += 3)
               slotTypes[k] = 3;

            return;

         case 9:
         case 10:
            // Levels 9 and 10 put type 3 at slots 1, 5 and 9, and type 1 at slots 3, 7 and 11.
            for (int j = 0; j < 3; ++j)
            {
               slotTypes[j * 4 + 1] = 3;
               slotTypes[j * 4 + 3] = 1;
            }

            return;
      }
      if (gameContext.level > 10)
      {
         // Above level 10, type 3 goes at slots 1 and 7, type 1 at 3 and 9, and type 2 at 5 and
         // 11.
         for (int k = 0; k < 2; ++k)
         {
            slotTypes[k * 6 + 1] = 3;
            slotTypes[k * 6 + 3] = 1;
            slotTypes[k * 6 + 5] = 2;
         }
      }
   }

   public final TimedSprite spawn(int slotType)
   {
      TimedSprite sprite;
      if((sprite = (TimedSprite)super.obtain()) != null)
      {
         int i; 
         if(slotType == -1)
         {
            cursor %= 12;
            int i1 = 0;
            i = getPendingCount();

            // Each mismatch is released and the next sprite obtained. The search gives up after
            // more tries than were pending at the start, and cursor moves on only after a match.
            while (sprite.getType() != slotTypes[cursor])
            {
               ++i1;
               super.release(sprite);
               if((sprite = (TimedSprite)super.obtain()) == null)
                  return null;

               if(i1 > i)
               {
                  super.release(sprite);
                  return null;
               }
            }
            ++cursor;
            return sprite;
         }
         // For an explicit type, at most getPendingCount swaps are made before null is returned.
         i = getPendingCount();
         if(sprite.getType() != slotType)
            for(int i1 = 0; i1 < i; ++i1)
            {
               super.release(sprite);
               if((sprite = (TimedSprite)super.obtain()) == null)
                  return null;
               if(sprite.getType() == slotType)
                  return sprite;
                    
            }
         if(sprite.getType() == slotType)
            return sprite;
      }
      return null;
   }

}
