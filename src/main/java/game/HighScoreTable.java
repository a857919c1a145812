package game;

import mlib2.core.DataReader;
import mlib2.core.DataWriter;

public final class HighScoreTable
{
    private static final int MAX = 10;
    short count;
    String[] names;
    /**
     * Scores are kept as decimal strings and parsed with Integer.parseInt on every comparison.
     */
    String[] scores;

    public HighScoreTable()
    {
        names = new String[MAX];
        scores = new String[MAX];
    }

    private void clear()
    {
        count = 0;
        for (int i = 0; i < MAX; i++)
        {
            names[i] = null;
            scores[i] = null;
        }
    }

    public void load(DataReader dr)
    {
        clear();
        if (dr == null)
        {
            count = 0;
            // no high score store yet
            return;
        }
        // Counts above MAX are cut so the arrays never overflow. The extra stored entries are left
        // unread.
        count = dr.readShort();
        // never keep more than MAX!
        if(count > MAX)
            count = MAX;
        // read all names and scores
        for (int i = 0; i < this.count; i++) 
        {
            names[i] = dr.readUtf();
            scores[i] = dr.readUtf();
        }
    }

    public void add(int score, String name)
    {
        int i;
        // if the score is not in the high score list, do nothing
        if ((i = findSlot(score)) < 0)
        {
            return;
        }
        // if the high score full
        if(getCount() == MAX)
        {
            // replace the entry at index i
            scores[i] = new String("") + score;
            names[i] = new String("") + name;
            return;
        }
        // add new score and name to the list
        scores[i = getCount()] = new String("") + score;
        names[i] = new String("") + name;
        // increase current high score 
        count++;
    }

    /**
     * Returns 0 while the table is not full. In that case add appends at count instead of using
     * the returned slot.
     */
    public final int findSlot(int score)
    {
        int i;
        // if count < MAX
        if ((i = getCount()) < MAX)
        {
            // there is a free place in the high score table
            return 0;
        }
        // find the lowest stored score that is not higher than the new one
        int j = score;
        // Ties pick the later index because of <=, e.g. for 50, 30, 30 and a new 40 the slot is 2.
        // -1 means every stored score beats the new one.
        int slot = -1;
        for (int n = 0; n < i; n++)
        {
            // parse the score
            int k = Integer.parseInt(scores[n]);
            // compare the stored score with the lowest found so far
            if (k <= j)
            {
                // set score and score index   
                j  = k;
                slot = n;
            }
        }
        return slot;
    }

    /**
     * Format is a short count, then one UTF name and one UTF score per entry, matching load.
     */
    public void save(DataWriter dw)
    {
        // Sorts both arrays together, highest score first, in place before writing. The in-memory
        // order changes too.
        for (int i = 0; i < count - 1; i++) 
        {
            for (int j = i; j < count; j++) 
            {
                // sort the scores from high score to low score
                if (Integer.parseInt(scores[i]) < Integer.parseInt(scores[j])) 
                {
                    String s = new String("") + scores[i];
                    scores[i] = scores[j];
                    scores[j] = s;
                    String s1 = new String("") + names[i];
                    names[i] = names[j];
                    names[j] = s1;
                }
            }

        }

        // write total high scores
        dw.writeShort(count);

        // write High score and name 
        for (int i = 0; i < count; i++) {
            dw.writeUtf(names[i]);
            dw.writeUtf(scores[i]);
        }
    }
    public int getCount()
    {
        return count;
    }

    public String getName(int i)
    {
        return names[i];
    }

    public String getScore(int i)
    {
        return scores[i];
    }
}
