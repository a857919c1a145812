package game;

public final class PatternSpawnQueue extends SpritePool
{
   /**
    * Mode wanted at each of the 12 slots of the spawn cycle. 0 is the default.
    */
   int[] slotTypes = new int[12];
   int cursor;


   public PatternSpawnQueue(GameContext context)
   {
      // Capacity 33 holds the 32 scenes created below, eight for each of modes 0 to 3.
      super(context, 33);
      int i = 0;

      try
      {
         for (; i < 8; ++i)
         {
            this.release(new TimedScene(this.context, this.context.legSheet, this, 1));
            this.release(new TimedScene(this.context, this.context.barrelSheet, this, 0));
            this.release(new TimedScene(this.context, this.context.lampSheet, this, 2));
            this.release(new TimedScene(this.context, this.context.crateSheet, this, 3));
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
     // Random starting slot, so the cycle does not always begin at slot 0.
     cursor = context.nextRandom() % 12;
   }

   private void fillPattern()
   {
      for (int i = 0; i < 12; ++i)
         slotTypes[i] = 0;

      switch (context.level)
      {
         // Levels 7 and 8 put mode 3 in slots 2, 5, 8 and 11.
         case 7:
         case 8:
            for (int k = 2; k < 12; k += 3)
               slotTypes[k] = 3;

            return;

         // Levels 9 and 10 put mode 3 in slots 1, 5, 9 and mode 1 in slots 3, 7, 11.
         case 9:
         case 10:
            for (int j = 0; j < 3; ++j)
            {
               slotTypes[j * 4 + 1] = 3;
               slotTypes[j * 4 + 3] = 1;
            }

            return;
      }
      // Above level 10, each half of the cycle holds modes 3, 1, 2 in slots 1, 3, 5 and 7, 9, 11.
      if (context.level > 10)
      {
         for (int k = 0; k < 2; ++k)
         {
            slotTypes[k * 6 + 1] = 3;
            slotTypes[k * 6 + 3] = 1;
            slotTypes[k * 6 + 5] = 2;
         }
      }
   }

   public final TimedScene pollMatching(int slotType)
   {
      TimedScene sprite;
      if((sprite = (TimedScene)super.acquire()) != null)
      {
         int i; 
         if(slotType == -1)
         {
            cursor %= 12;
            int i1 = 0;
            i = getPoolCount();

            // Non-matching scenes go back to the pool. After more tries than the pool count the
            // search gives up with null, and the cursor advances only on a match.
            while (sprite.getMode() != slotTypes[cursor])
            {
               ++i1;
               super.deactivate(sprite);
               if((sprite = (TimedScene)super.acquire()) == null)
                  return null;

               if(i1 > i)
               {
                  super.deactivate(sprite);
                  return null;
               }
            }
            ++cursor;
            return sprite;
         }
         i = getPoolCount();
         if(sprite.getMode() != slotType)
            for(int i1 = 0; i1 < i; ++i1)
            {
               super.deactivate(sprite);
               if((sprite = (TimedScene)super.acquire()) == null)
                  return null;
               if(sprite.getMode() == slotType)
                  return sprite;
                    
            }
         if(sprite.getMode() == slotType)
            return sprite;
      }
      return null;
   }

}
