/*
 * Turns a confirmed two-corner selection into a min/max block box, then formats that box for
 * display, for volume and for queries.
 */
package co.renlarel.logbook.companion.core;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public record SelectedArea(String dimension,int minX,int minY,int minZ,int maxX,int maxY,int maxZ){
    public static Optional<SelectedArea> from(Map<String,Object>selection,String dimension){if(!Boolean.TRUE.equals(selection.get("selectionConfirmed"))||dimension.isBlank()||!dimension.equals(selection.get("dimension")))return Optional.empty();var a=corner(selection.get("first"));var b=corner(selection.get("second"));return a==null||b==null?Optional.empty():Optional.of(new SelectedArea(dimension,Math.min(a[0],b[0]),Math.min(a[1],b[1]),Math.min(a[2],b[2]),Math.max(a[0],b[0]),Math.max(a[1],b[1]),Math.max(a[2],b[2])));}
    /**
     * Accepts only finite whole numbers of magnitude at most 32,000,000, so intValue is exact.
     */
    private static int[] corner(Object value){if(!(value instanceof List<?> list)||list.size()!=3)return null;int[] out=new int[3];for(int i=0;i<3;i++)if(!(list.get(i) instanceof Number n)||!Double.isFinite(n.doubleValue())||n.doubleValue()!=Math.rint(n.doubleValue())||Math.abs(n.doubleValue())>32_000_000)return null;else out[i]=n.intValue();return out;}
    /**
     * Each extent is widened to long before adding one. The product uses BigInteger because three
     * extents of up to 64,000,001 would overflow long.
     */
    public String bounds(){return minX+", "+minY+", "+minZ+" → "+maxX+", "+maxY+", "+maxZ;} public String volume(){return BigInteger.valueOf((long)maxX-minX+1).multiply(BigInteger.valueOf((long)maxY-minY+1)).multiply(BigInteger.valueOf((long)maxZ-minZ+1)).toString();}
    /**
     * Upper bounds become the largest double below n+1. For example, max 5 is written as
     * 5.999999999999999, so the box covers block 5 but not block 6.
     */
    public String queryBox(){return minX+","+minY+","+minZ+","+upper(maxX)+","+upper(maxY)+","+upper(maxZ);} private static String upper(int n){return Double.toString(Math.nextDown(n+1.0));}
}
