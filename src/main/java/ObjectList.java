/**
 * A growable object list. The live items sit in elements[0..size), and slots past size are kept
 * null. add grows the array through ensureCapacity by a fixed step, 30 unless the third
 * constructor sets another. removeAt shifts the tail left. Lookups use equals, and a null value
 * matches null slots.
 */
public final class ObjectList {
   private int growth = 30;
   Object[] elements;
   int size;

   ObjectList() {
      this.elements = new Object[30];
   }

   ObjectList(int capacity) {
      this.elements = new Object[capacity];
   }

   ObjectList(int capacity, int increment) {
      this.elements = new Object[capacity];
      this.growth = increment;
   }

   final void setAt(Object value, int index) {
      if (index >= this.size) throw new ArrayIndexOutOfBoundsException();
      this.elements[index] = value;
   }

   public final void clear() {
      for(int i = 0; i < this.size; ++i) {
         this.elements[i] = null;
      }

      this.size = 0;
   }

   public final void add(Object value) {
      this.ensureCapacity(this.size + 1);
      this.elements[this.size++] = value;
   }

   /**
    * Grows by one growth step only, not up to minCapacity, which is enough for add's one-slot
    * request. Example: a full 30-slot list taking a 31st item gets a 60-slot array.
    */
   final void ensureCapacity(int minCapacity) {
      int length = this.elements.length;
      if (minCapacity > length) {
         Object[] grown = new Object[length + this.growth];

         for(int i = 0; i < this.elements.length; ++i) {
            grown[i] = this.elements[i];
            this.elements[i] = null;
         }

         this.elements = null;
         this.elements = grown;
      }
   }

   public final void removeAt(int index) {
      if (index >= this.size) throw new ArrayIndexOutOfBoundsException();
      int tail;
      // tail counts the items after index. Example: size 5, index 1 moves 3 items left by one.
      if ((tail = this.size - index - 1) > 0) {
         System.arraycopy(this.elements, index + 1, this.elements, index, tail);
      }

      --this.size;
      // The freed last slot is nulled so the list holds no reference to the removed item.
      this.elements[this.size] = null;
   }

   public final boolean remove(Object value) {
      int index;
      if ((index = this.indexOf(value, 0)) >= 0) {
         this.removeAt(index);
         return true;
      } else {
         return false;
      }
   }

   public final int indexOf(Object value, int start) {
      int i;
      if (value == null) {
         for(i = start; i < this.size; ++i) {
            if (this.elements[i] == null) {
               return i;
            }
         }
      } else {
         for(i = start; i < this.size; ++i) {
            if (value.equals(this.elements[i])) {
               return i;
            }
         }
      }

      return -1;
   }

   public final boolean contains(Object value) {
      return this.indexOf(value, 0) >= 0;
   }

   public static void copyInto(ObjectList source, ObjectList dest) {
      // dest is cleared first, so passing the same list as source and dest leaves it empty.
      dest.clear();

      for(int i = 0; i < source.size; ++i) {
         dest.add(source.elements[i]);
      }

   }
}
