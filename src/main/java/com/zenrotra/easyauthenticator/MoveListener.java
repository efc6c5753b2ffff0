/*
 * Cancels every movement of a player who has not yet verified.
 */
package com.zenrotra.easyauthenticator;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class MoveListener implements Listener {

    @EventHandler
    public void moveItMoveIt(PlayerMoveEvent event){
        Player player = event.getPlayer();
        if(EasyAuthenticator.getPlugin().getAuthlocked().contains(player.getUniqueId())){
        event.setCancelled(true);
        }

    }
}
