package c.a.k.f;

/**
 * <p>This class mimics the behaviour of {@link java.util.HashSet}
 * but instead of storing an array of entries, it just stores
 * the elements on a single, flat array.
 */
public final class b_2<T> {
  
  // the slots, null where empty
  T[] e;
  // number of stored elements
  int c_4;
  // slot count minus one, used to wrap indices
  int b;
  // element count at which the table grows
  int d;
  // load factor
  final float a;
  
  /**
   * <p>Constructs a new empty set.
   */
  public b_2(){
    this(16, 0.75f);
  }
  
  /**
   * <p>Constructs a new set.
   * 
   * @param capacity     the requested capacity
   * @param loadFactor   the preferable load factor, between 0 and 1
   *                     representing the maximum allowed 
   *                     used elements before a resize is committed
   */
  public b_2(int capacity, float loadFactor){
    this.a = loadFactor;
    capacity = c_2.a(capacity);
    // Works as an index mask only when the capacity is a power of two; doubling keeps that.
    this.b = capacity - 1;
    this.d = (int)(capacity * loadFactor);
    this.e = (T[])(new Object[capacity]);
  }
  
  /**
   * Folds the high product bits into the low ones, because the mask keeps only low bits.
   */
  static int c(int code){
    return (code*0x9E3779B9) ^ ((code*0x9E3779B9) >>> 16);
  }
  
  /**
   * <p>Adds an element to the set.
   * 
   * @param value the element to add
   * 
   * @return true if it was added, false if it was already present
   */
  public boolean a(T value){
    final T[] table = this.e;
    final int mask = this.b;
    
    // hashCode() is called on the value, so it must not be null.
    int index = c( value.hashCode() ) & mask;
    final T current = table[index];
    
    if(current != null){
      if(current.equals(value)){
        return false;
      }else{
        // there was a collision
        index = ((index+1) & mask);// next index
        // Ends only because a null slot always remains: the table grows before the count reaches
        // the slot count, given a load factor of at most 1.
        for(T elem; (elem = table[index]) != null; index = ((index+1) & mask)){
          if(elem.equals(value)){
            return false;
          }
        }
      }
    }
    
    table[index] = value;
    
    // With 16 slots and 0.75 the threshold is 12: the 12th add doubles to 32 slots and a threshold
    // of 24.
    if(++this.c_4 >= this.d){
      this.d();
    }
    
    return true;
  }
  
  /**
   * Returns the backing array itself, nulls included.
   */
  public Object[] b(){
    return this.e;
  }
  
  void d(){
    T[] oldTable = this.e;
    
    int newCapacity = oldTable.length << 1;
    int newMask = newCapacity - 1;
    T[] newTable = (T[])(new Object[newCapacity]);
    
    
    int remaining = this.c_4;
    
    // Counting down the stored elements stops the scan early; the inner skip cannot pass slot 0
    // while c_4 matches the non-null slots.
    for(int pos = oldTable.length; remaining --> 0;){
      // skip empty slots
      while(oldTable[--pos] == null){ /* empty */ }
      int index = c(oldTable[pos].hashCode()) & newMask;
      
      if(newTable[index] != null){
        do {
          index = ((index+1) & newMask);
        } while(newTable[index] != null);
      }
      
      newTable[index] = oldTable[pos];
    }
    
    this.b = newMask;
    this.d = (int)(newCapacity * a);
    this.e = newTable;
  }
  
  /**
   * <p>Removes an element from the set.
   * 
   * @param value the element to remove
   * 
   * @return true if it was present, false if it has not been found
   */
  public boolean e(T value){
    T[] table = this.e;
    
    final int mask = this.b;
    int index = c( value.hashCode() ) & mask;
    
    T current = table[index];
    if(current == null){
      return false;
    }else if( !current.equals(value)){
      // there was a collision
      index = ((index+1) & mask);// next index
      for(T elem; (elem = table[index]) != null; index = ((index+1) & mask)){
        if(elem.equals(value)){
          return f(index, table, mask);
        }
      }
      return false;
    }else{
      return f(index, table, mask);
    }
  }
  
  // closes the gap left at removedIndex by moving later colliding elements back
  boolean f(int removedIndex, T[] table, int mask){
    --this.c_4;
    
    while(true){
      int shiftIndex = removedIndex+1;
      
      T shiftValue;
      while(true){
        shiftIndex &= mask;

        shiftValue = table[shiftIndex];
        
        if(shiftValue == null){
          break;
        }
        
        int hashIndex = c(shiftValue.hashCode()) & mask;
        
        // Moves the element into the gap unless its home slot lies cyclically within
        // (removedIndex, shiftIndex]; the second branch covers a probe that wrapped past the end.
        // With mask 15, a gap at 14 and an element at slot 1 whose home is 13: 14 >= 13 and 13 >
        // 1, so it moves.
        if(removedIndex <= shiftIndex ? removedIndex >= hashIndex || hashIndex > shiftIndex
                                      : removedIndex >= hashIndex && hashIndex > shiftIndex){
          table[removedIndex] = shiftValue;
          removedIndex = shiftIndex;
          break;
        }
        
        shiftIndex++;
      }
      
      if(shiftValue == null){
        table[removedIndex] = null;
        return true;
      }
    }
  }
  
  

}
