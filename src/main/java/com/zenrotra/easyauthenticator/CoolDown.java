/*
 * Keeps one shared table of when each player name last left or verified, and checks whether a
 * given number of seconds has passed since then without adding entries.
 */
package com.zenrotra.easyauthenticator;

import java.util.HashMap;

import org.bukkit.entity.Player;

public class CoolDown {
    public static HashMap <String, Long> loginCoolDown = new HashMap <>();

    public static Boolean silentIsCooldownOverNoAdd(HashMap<String,Long> cooldown, int time, Player player){

        if(cooldown.containsKey(player.getName()))
        {
            if(time == -1){
                return false;
            }
            // Whole seconds are compared. For example, stored 1000500 ms, time 10 and now 1006900
            // ms give 1000+10-1006 = 4, so the method returns false.
            long secondsleft = ((cooldown.get(player.getName()) / 1000) + time) - (System.currentTimeMillis() / 1000);


            if(secondsleft>0)
            {

                return false;
            }
            else{
                cooldown.remove(player.getName());
                return true;
            }
        }

        return true;
    }
}
