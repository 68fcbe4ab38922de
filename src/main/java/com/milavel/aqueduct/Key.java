package com.milavel.aqueduct;

/**
 * A map key whose names match without regard to case; hashCode folds the case the same way, so keys
 * that are equal hash the same.
 */
class Key
{
  Key(String name){
    this.name = name;
  }
  
  public int hashCode()
  {
    // Folded a character at a time, as equalsIgnoreCase compares them, in any default locale.
    int hash = 0;
    for(int i = 0; i < name.length(); i++)
      hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(name.charAt(i)));
    return hash;
  }
  
  public boolean equals(Object obj)
  {
    return name.equalsIgnoreCase(obj.toString());
  }
  
  public String toString()
  {
    return name;
  }
  
  
  private String name = null;
}
