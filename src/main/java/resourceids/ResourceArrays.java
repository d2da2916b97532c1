/*
 * Holds int arrays of resource and attribute ids, each array a public mutable field, plus a shared
 * static int named index that starts at zero. Any code that writes to these fields changes them
 * for every reader.
 */
package resourceids;

public abstract class ResourceArrays {
   public static int[] appearanceAttrs ={16843173, 16843551, 16844359, 2130968639, 2130969269};
   public static int[] paddingAttrs ={2130969047};
   
   public static int[] textAttrs ={2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165};
   
   public static int index;
   public static int[] listAttrs ={16844082, 16844083, 16844095, 16844143, 16844144, 2130969157, 2130969166, 2130969167, 2130969168, 2130969940};
   public static int[] themeAttrs ={16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
   public static int[] colorAttrs ={16843173, 16844052};}
