public final class ItemRecord {
   int type;
   String label;
   int count;
   byte[] data;
   int[] values;
   byte[] extra;
   private String tag;
   int width;
   int score;
   int flags;

   /**
    * Shallow copy: the arrays are shared with the original, and width and flags stay at zero.
    */
   public final ItemRecord copy() {
      ItemRecord copy = new ItemRecord();
      copy.type = this.type;
      copy.label = this.label;
      copy.count = this.count;
      copy.data = this.data;
      copy.values = this.values;
      copy.tag = this.tag;
      copy.extra = this.extra;
      copy.score = this.score;
      return copy;
   }
}
