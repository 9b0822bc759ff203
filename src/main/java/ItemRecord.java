public final class ItemRecord {
   int id;
   String name;
   int price;
   byte[] effectTypes;
   int[] effectValues;
   byte[] extra;
   private String tag;
   int equipState;
   int category;
   int shopGroup;

   /**
    * Shallow copy: the arrays are shared with the original, and equipState and shopGroup stay at zero.
    */
   public final ItemRecord copy() {
      ItemRecord copy = new ItemRecord();
      copy.id = this.id;
      copy.name = this.name;
      copy.price = this.price;
      copy.effectTypes = this.effectTypes;
      copy.effectValues = this.effectValues;
      copy.tag = this.tag;
      copy.extra = this.extra;
      copy.category = this.category;
      return copy;
   }
}
