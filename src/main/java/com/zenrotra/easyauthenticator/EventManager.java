/*
 * Cancels block breaking and block placing by players who have not yet verified. Each action is
 * blocked only when its flag, read once in EasyAuthenticator.onEnable, is on.
 */
package com.zenrotra.easyauthenticator;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;

public class EventManager implements Listener {


    @EventHandler
    public void blockBreak(BlockBreakEvent event){
        Player player = event.getPlayer();
        // The lock set and flags are read through the static accessors at event time.
        if(EasyAuthenticator.getPlugin().getAuthlocked().contains(player.getUniqueId())&&EasyAuthenticator.isBlockBreak()){
        event.setCancelled(true);
        }

    }
    @EventHandler
    public void blockPlace(BlockPlaceEvent event){
        Player player = event.getPlayer();
        if(EasyAuthenticator.getPlugin().getAuthlocked().contains(player.getUniqueId())&&EasyAuthenticator.isBlockPlace()){
            event.setCancelled(true);
        }

    }
}
