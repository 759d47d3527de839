/*
 * A process-wide static list of Bracelet objects, with add, remove, lookup by device id, and
 * counts per status. Each count rescans the whole list, so it reflects statuses at the moment of
 * the call. getBraceletsList returns the live list itself, so changes made through it are seen by
 * every other method. Nothing here is synchronized.
 */
package cn.pelvalor.bracelet.model;

import java.util.ArrayList;

//获取静态的设备信息
public class BraceletsList {
    private BraceletsList(){}

    private static ArrayList<Bracelet> sList = new ArrayList<>();



    public static ArrayList<Bracelet> getBraceletsList(){return sList;}

    public static boolean addBracelet(Bracelet bracelet)
    {
        // Null is rejected with false. Duplicates are not checked, so a bracelet added twice is
        // stored and counted twice.
        if(bracelet == null)
            return false;
        if(sList == null)
            sList = new ArrayList<>();
        sList.add(bracelet);
        return true;
    }

    public static boolean removeBracelet(Bracelet bracelet)
    {
        if(bracelet == null)
            return false;
        // Returns true even if the bracelet was absent. Bracelet does not override equals, so only
        // the same instance is removed.
        sList.remove(bracelet);
        return true;
    }

    public static Bracelet getBraceletInfo(String device_id){
        for(Bracelet bracelet:sList){
            // Returns the first match, and a stored bracelet with a null devid throws here.
            if(bracelet.devid.equals(device_id))
                return bracelet;
        }
        return null;
    }

    public static void clear()
    {
        sList.clear();
    }

    public static int getSuccessCount(){
        int i=0;
        for(Bracelet bracelet:sList){
            if(bracelet.getDevStatus() == Bracelet.Status.SUCCESS)
                i++;
        }
        return i;
    }

    public static int getFailCount(){
        int i = 0;
        for(Bracelet bracelet:sList){
            if(bracelet.getDevStatus() == Bracelet.Status.FAIL){
                i++;
            }
        }
        return i;
    }

    public static ArrayList<Bracelet> getFailList(){
        ArrayList<Bracelet> failLists = new ArrayList<>();
        for(Bracelet bracelet : sList){
            if(bracelet.getDevStatus() == Bracelet.Status.FAIL)
                failLists.add(bracelet);
        }
        return failLists;
    }


    public static int getKnownCount(){
        int i=0;
        for(Bracelet bracelet:sList){
            if(bracelet.getDevStatus() == Bracelet.Status.KNOWN)
                i++;
        }
        return i;
    }

    public static int getUnknownCount(){
        int i=0;
        for(Bracelet bracelet:sList){
            if(bracelet.getDevStatus() == Bracelet.Status.UNKNOWN)
                i++;
        }
        return i;

    }

    public static boolean containDevid(String devid){
        if(sList.size() == 0){
            return false;
        }
        for(Bracelet bracelet : sList){
            if(bracelet.getDevid().equals(devid))
                return true;
        }
        return false;
    }

}
