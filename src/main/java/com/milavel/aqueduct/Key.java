package com.milavel.aqueduct;

/**
 * A map key whose names match without regard to case; hashCode lower-cases, so keys that are equal
 * hash the same.
 */
class Key
{
  Key(String name){
    this.name = name;
  }
  
  public int hashCode()
  {
    String s = name.toLowerCase();
    return s.hashCode();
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
