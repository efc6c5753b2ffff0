/*
 * Runs a two-factor login gate on a Bukkit server. Players holding authenticator.required must
 * type a time-based code, or a counter-based backup code, in chat before they are unlocked. On
 * join a player without a stored secret gets a new key and enters setup, tracked in authLockedNew;
 * a player with a secret is put into authLocked unless they are within the rejoin grace window in
 * CoolDown. Chat input is checked against the key and, on success, the player is removed from the
 * locks, and a setup key with its backup counter is saved under authcodes.<uuid> in the main
 * config. The handlers that change the shared lock collections are synchronized on the plugin,
 * because chat arrives on an async thread.
 */
package com.zenrotra.easyauthenticator;

import com.warrenstrange.googleauth.GoogleAuthenticator;
import com.warrenstrange.googleauth.GoogleAuthenticatorKey;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final  class EasyAuthenticator extends JavaPlugin implements Listener {
    /**
     * UUIDs of players who have not yet verified. The listeners use it to block actions and to
     * capture chat, and getAuthlocked hands out this same set.
     */
    public HashSet <UUID> authLocked = new HashSet <>();
    public static File messagesConfig;
    static FileConfiguration messagesConfigFile;

    private static boolean blockPlace;
    private static boolean blockBreak;
    /**
     * Players in setup, mapped to the freshly generated key. The key is written to the config only
     * after a correct code, at which point the entry is removed.
     */
    public HashMap <UUID, GoogleAuthenticatorKey> authLockedNew = new HashMap <>();
    /**
     * Time of each player's last counted code attempt, used by isCooldownOver to space out login
     * attempts.
     */
    HashMap <String, Long> coolDown = new HashMap <>();
    private int debug = 0;
    private int remainLoggedIn;

    private String prefix = "";
    private static EasyAuthenticator plugin;
    public static EasyAuthenticator getPlugin(){
        return plugin;
    }
    public static boolean isBlockPlace(){
        return blockPlace;
    }
    public static boolean isBlockBreak(){
        return blockBreak;
    }

    public HashSet <UUID> getAuthlocked(){
        return authLocked;}




    /**
     * With copyDefaults on, save writes both the loaded values and any added defaults. A failure
     * is only printed, and the in-memory configuration stays in use.
     */
    public static void saveMessages(){

        try {
            messagesConfigFile.options().copyDefaults(true);
            messagesConfigFile.save(messagesConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEnable() {
        // The plugin itself listens for join, chat, command and quit events. EventManager handles
        // block break and place.
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(new EventManager(),this);

        getConfig().options().copyDefaults(true);
        saveConfig();
        // Messages.yml must be loaded into the static field before ConfigUtil.addDefaults, which
        // writes into it.
        messagesConfig = new File(getDataFolder(),"Messages.yml");
        messagesConfigFile = YamlConfiguration.loadConfiguration(messagesConfig);
        messagesConfigFile.options().copyDefaults(true);
        saveMessages();

        ConfigUtil.addDefaults();

        // These reads come after addDefaults, so a value missing from the file takes its default,
        // for example 10 seconds of rejoin grace.
        remainLoggedIn = getInt("Auth.RemainLoggedInForSeconds");
        blockBreak = gb("Blocked.Break");
        blockPlace = gb("Blocked.Place");
        if(gb("Blocked.Move")){
            getServer().getPluginManager().registerEvents(new MoveListener(),this);
        }
        // Set after the listeners are registered. They only call getPlugin while handling an
        // event, by which time this field holds the instance.
        plugin = this;
        // prefix starts empty, so with UsePrefix false every message is sent without one.
        if(gb("Message.UsePrefix")){prefix+= ChatColor.translateAlternateColorCodes('&', Objects.requireNonNull(messagesConfigFile.getString("Message.Prefix")));}


    }





    public Boolean gb(String sect){

        return messagesConfigFile.getBoolean(sect);
    }
    public int getInt(String sect){

        return messagesConfigFile.getInt(sect);
    }
    /**
     * Sends one configured message, filling %CODE% with the player's stored secret and
     * %BACKUPCODE% with the backup code for their current stored counter.
     */
    public void cs(String sect, Player player){

        String Message = messagesConfigFile.getString(sect);
        int backup = getConfig().getInt("authcodes."+player.getUniqueId() +".backup");
        String secretkey = getConfig().getString("authcodes."+player.getUniqueId() +".code");
        Message = Message.replace("%CODE%",secretkey);
        try {
            Message = Message.replace("%BACKUPCODE%",KeyHandler.backup_code(KeyHandler.toByte(secretkey),backup)+"");
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }
        player.sendMessage(prefix+ChatColor.translateAlternateColorCodes('&', Message));
    }
    /**
     * Sends a configured message with only the prefix and colour codes applied; no placeholders
     * are replaced.
     */
    public void csn(String sect, Player player){
        String Message = messagesConfigFile.getString(sect);
        player.sendMessage(prefix+ChatColor.translateAlternateColorCodes('&', Message));
    }
    /**
     * Sends each line of a message list during setup, using the new, unsaved key. backup is fixed
     * at 1 because chattyBoi stores the counter as 1 when setup is confirmed, so the code shown
     * here is the first one that will be accepted.
     */
    public void csl(String sect, Player player, GoogleAuthenticatorKey key){
        String secretKey = key.getKey();
        int backup = 1;
        for(String l : messagesConfigFile.getStringList(sect)){
            if(l.contains("%QR%")){

                // On the QR line no other placeholder is replaced. The whole line, prefix
                // included, becomes one component whose click copies the link built from the key.
                String url = KeyHandler.getQRBarcodeURL(messagesConfigFile.getString("Auth.Name").replace("%PLAYER%",player.getName()), messagesConfigFile.getString("Auth.Group"), key.getKey());
                ComponentBuilder message = new ComponentBuilder(prefix+ChatColor.translateAlternateColorCodes('&', l.replace("%QR%","")));

                BaseComponent[] msg = message.event(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, url)).create();
                player.spigot().sendMessage(msg);
            }else {
                String message = l.replace("%CODE%", secretKey);
                try {
                    message = message.replace("%BACKUPCODE%", KeyHandler.backup_code(KeyHandler.toByte(secretKey), backup) + "");
                } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                    e.printStackTrace();
                }
                player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
            }
        }
    }
    /**
     * Sends a message list using the stored secret and counter. Because playerInputCode saves the
     * advanced counter before calling this, the code shown after a backup login is the next valid
     * one.
     */
    public void csl(String sect, Player player){
        String secretkey = getConfig().getString("authcodes."+player.getUniqueId() +".code");


        int backup = getConfig().getInt("authcodes."+player.getUniqueId() +".backup");


        for(String l : messagesConfigFile.getStringList(sect)){
            String text = l.replace("%CODE%",secretkey);
            text = text.replace("%PLAYER%",player.getName());
            try {
                text = text.replace("%BACKUPCODE%",KeyHandler.backup_code(KeyHandler.toByte(secretkey),backup)+"");
            } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                e.printStackTrace();
            }

            player.sendMessage(prefix+ChatColor.translateAlternateColorCodes('&', text));
        }
    }
    /**
     * Single-message variant for an unsaved key, assuming the counter value of 1 that setup
     * stores.
     */
    public void cs(String sect, Player player, GoogleAuthenticatorKey secretkey){

        String text = messagesConfigFile.getString(sect);


        int backup = 1;


            text = text.replace("%CODE%",secretkey.getKey());
            try {
                text = text.replace("%BACKUPCODE%",KeyHandler.backup_code(KeyHandler.toByte(secretkey.getKey()),backup)+"");
            } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                e.printStackTrace();
            }

            player.sendMessage(prefix+ChatColor.translateAlternateColorCodes('&', text));

    }

    @EventHandler
    public synchronized void onJoin(PlayerJoinEvent event){
        Player player = event.getPlayer();


        if(player.isOp()) {

            TextComponent message = new TextComponent( "Click me" );
            message.setClickEvent( new ClickEvent( ClickEvent.Action.OPEN_URL,
                    "https://www.spigotmc.org/resources/easy-2fa-backupcodes.81874/" ) );
            message.setHoverEvent( new HoverEvent( HoverEvent.Action.SHOW_TEXT,
                    new ComponentBuilder( ChatColor.translateAlternateColorCodes('&', "&7Click here to download the latest version of the plugin!") ).create() ) );
            // Font color, not font formatting
            message.setColor( net.md_5.bungee.api.ChatColor.GOLD );


            // The callback compares versions and messages the player only when they differ.
            new UpdateCheck(this, 81874).getVersion(version -> {
                if(!this.getDescription().getVersion().equalsIgnoreCase(version)) {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + "You are using an outdated version of Easy Authenticator\nlatest version is : &a" + version));
                    player.spigot().sendMessage(message);
                }
            });
        }


        // Without a stored secret, a new key is shown together with its QR link and the player
        // waits in both collections until they confirm a code in chat.
        if(!getConfig().contains("authcodes."+player.getUniqueId() +".code")&&player.hasPermission("authenticator.required")){
            GoogleAuthenticator gAuth = new GoogleAuthenticator();
            GoogleAuthenticatorKey key = gAuth.createCredentials();
           csl("Message.LoginNew",player,key);
            authLocked.add(player.getUniqueId());
            authLockedNew.put(player.getUniqueId(),key);

        }else
            if(player.hasPermission("authenticator.required")){
            // True means no grace entry exists or it has expired, so a login is required. False
            // means the player left or verified less than remainLoggedIn seconds ago.
            if(CoolDown.silentIsCooldownOverNoAdd(CoolDown.loginCoolDown,remainLoggedIn,player)) {
                authLocked.add(player.getUniqueId());
                csl("Message.Login", player);
            } else {
                csl("Message.RemainLogin",player);
                // Refreshing the time at join restarts the grace window from this moment.
                CoolDown.loginCoolDown.put(player.getName(),System.currentTimeMillis());
            }

        }
    }

    /**
     * First tries the code as a time-based code for the stored secret. Failing that, it compares
     * it with the backup code derived from the secret and the stored counter. Returns true on
     * either match.
     */
    private boolean playerInputCode(Player player,int code){
        String secretkey = getConfig().getString("authcodes."+player.getUniqueId() +".code");
        GoogleAuthenticator gAuth = new GoogleAuthenticator();
        // authorize checks the code against the secret for the current time step.
        boolean codeisvalid = gAuth.authorize(secretkey, code);
        if(codeisvalid){
            authLocked.remove(player.getUniqueId());
            return true;
        }
        try {
            int backup = getConfig().getInt("authcodes."+player.getUniqueId() +".backup");

            // A used backup code is consumed by advancing the counter
            if(code == KeyHandler.backup_code(KeyHandler.toByte(secretkey),backup)){
                // The counter is saved before csl runs, so the message shows the next backup code,
                // not the one just used.
                getConfig().set("authcodes."+player.getUniqueId() +".backup", backup+1);
                saveConfig();
                csl("Message.BackUpCode",player);

                return true;
            }
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }
        return false;

    }
    /**
     * Used during setup, when the secret exists only in authLockedNew and not yet in the config.
     */
    private boolean playerInputCodeNew(Player player,int code,String secretkey){

        GoogleAuthenticator gAuth = new GoogleAuthenticator();
        boolean codeisvalid = gAuth.authorize(secretkey, code);
        if(codeisvalid){
            authLocked.remove(player.getUniqueId());
            return true;
        }
        return false;

    }
    /**
     * Broadcasts a counter that grows by one on each call.
     */
    public void debugger(){
        Bukkit.broadcastMessage("Debug " + debug);
        debug++;
    }
    @EventHandler
    public synchronized void chattyBoi(AsyncPlayerChatEvent event){
        Player player = event.getPlayer();
        String message = event.getMessage();

        // The setup check comes first: a player in setup is also in authLocked, but has no stored
        // secret yet for playerInputCode to read.
        if(authLockedNew.containsKey(player.getUniqueId())){
            try {
                Integer i = Integer.parseInt(message);
                if (playerInputCodeNew(player, i, authLockedNew.get(player.getUniqueId()).getKey())) {
                    authLocked.remove(player.getUniqueId());
                    csn("Message.AccessGranted", player);
                    // The secret and a backup counter of 1 are saved together. csl and cs, called
                    // next, read them back from the config.
                    getConfig().set("authcodes."+player.getUniqueId() +".code", authLockedNew.get(player.getUniqueId()).getKey());
                    getConfig().set("authcodes."+player.getUniqueId() +".backup", 1);
                    saveConfig();
                    csl("Message.BackUpCodeNew", player);
                    cs("Message.FinishSetup", player);
                    authLockedNew.remove(player.getUniqueId());
                    // Starts the rejoin grace window from the moment of verification.
                    CoolDown.loginCoolDown.put(player.getName(),System.currentTimeMillis());

                }else{
                    csn("Message.WrongCode",player);
                }
            }catch (Exception e){ csn("Message.WrongCode",player);}
            event.setCancelled(true);
        }else if(authLocked.contains(player.getUniqueId())){


            // The first attempt stores its time. A further attempt within TimeRetry seconds is
            // refused with the remaining seconds and is not checked; the chat is still cancelled.
            if(isCooldownOver(coolDown,messagesConfigFile.getInt("Auth.TimeRetry"),player)){
                try{
                    Integer i = Integer.parseInt(message);
                    if(playerInputCode(player,i)){
                        authLocked.remove(player.getUniqueId());
                        csn("Message.AccessGranted",player);
                        CoolDown.loginCoolDown.put(player.getName(),System.currentTimeMillis());
                    }else {
                        csn("Message.WrongCode",player);
                    }}catch (Exception e){
                    csn("Message.WrongCode",player
                    );
                }
            }
            event.setCancelled(true);
        }



    }

    @EventHandler
    public void commandBlock(PlayerCommandPreprocessEvent event){
        Player player = event.getPlayer();
        if(authLocked.contains(player.getUniqueId())&&gb("Blocked.Command")){
            event.setCancelled(true);
            csn("Message.CommandNotVerified",
                    player);
        }

    }


    /**
     * Handles /auth for players holding authenticator.required. reset <name> with
     * authenticator.admin resets another player; backup shows the sender's current backup code;
     * reset resets the sender; credit prints the credit line. Anything else gets the help text. It
     * always returns true, so Bukkit never prints its own usage message.
     */
    public synchronized boolean onCommand(CommandSender sender, Command cmd, String command, String[] args) {

        if(sender instanceof Player) {
            Player p = (Player) sender;
            if (cmd.getName().equalsIgnoreCase("auth")&&sender.hasPermission("authenticator.required")) {
                // Checked first so that a player who has not verified cannot see their backup code
                // or replace their key.
                if(authLocked.contains(p.getUniqueId())&&args.length>=1&&(args[0].equals("reset")||args[0].equals("backup"))){
                    csn("Message.CommandNotVerified",p);
                    return true;
                }
                if(args.length>=2){
                    // Without authenticator.admin, "reset <name>" falls through to the
                    // one-argument branch below and resets the sender's own key.
                    if(args[0].equals("reset")&&p.hasPermission("authenticator.admin")){
                        Player player = Bukkit.getPlayerExact(args[1]);
                        // getPlayerExact finds only online players with that exact name; otherwise
                        // help is shown.
                        if(player == null){csn("Message.Help",p); return true;}

                        csn("Auth.Reset",player);
                        // Setting the player's whole authcodes section to null removes both the
                        // secret and the backup counter. The player then goes through setup again
                        // with a new key.
                        getConfig().set("authcodes."+player.getUniqueId(), null);
                        saveConfig();
                        GoogleAuthenticator gAuth = new GoogleAuthenticator();
                        GoogleAuthenticatorKey key = gAuth.createCredentials();
                        csl("Message.LoginNew",player,key);
                        authLocked.add(player.getUniqueId());
                        authLockedNew.put(player.getUniqueId(),key);
                return true;}}
                if(args.length>=1){
                    if(args[0].equals("backup")){

                        csl("Message.BackUpCode",p);

                return true;}
                    if(args[0].equals("reset")){



                        csn("Auth.Reset",p);
                        getConfig().set("authcodes."+p.getUniqueId(), null);
                        saveConfig();


                        GoogleAuthenticator gAuth = new GoogleAuthenticator();
                        GoogleAuthenticatorKey key = gAuth.createCredentials();


                        csl("Message.LoginNew", p ,key);
                        authLocked.add(p.getUniqueId());
                        authLockedNew.put(p.getUniqueId(),key);
                        return true;}
                    if(args[0].equals("credit")){
                        p.sendMessage(ChatColor.AQUA+""+ChatColor.BOLD+"Easy Auth "+ChatColor.GRAY+"created with love by "+ChatColor.BLUE + "Quillmark");
                return true;
                }}

csn("Message.Help",p);
                } else{

                csn("Message.CommandNotAllowed",p);

            }

        }
        return true;
    }

    /**
     * Returns true when no attempt is recorded, recording the current time, or when the recorded
     * one is at least time seconds old, removing it. Otherwise it tells the player how many
     * seconds are left. A time of -1 refuses every attempt once one is recorded.
     */
    public Boolean isCooldownOver(HashMap<String,Long> cooldown, int time, Player player){

        if(cooldown.containsKey(player.getName()))
        {
            if(time == -1){
                player.sendMessage("You cant do that again");
                return false;
            }
            // For example, an attempt stored at 1000200 ms, with time 5 and now 1002900 ms, gives
            // 1000+5-1002 = 3 seconds left.
            long secondsleft = ((cooldown.get(player.getName()) / 1000) + time) - (System.currentTimeMillis() / 1000);


            if(secondsleft>0)
            {

                String text = prefix+ChatColor.translateAlternateColorCodes('&', messagesConfigFile.getString("Message.CoolDowns"));
                player.sendMessage(text.replace("%seconds%",secondsleft+""));
                return false;
            }
            else{
                cooldown.remove(player.getName());
                return true;
            }
        }

        cooldown.put(player.getName(),System.currentTimeMillis());
        return true;
    }

    @EventHandler
    public synchronized void onLeave(PlayerQuitEvent event){
        Player player = event.getPlayer();
        if(!(authLockedNew.containsKey(player.getUniqueId())||authLocked.contains(player.getUniqueId()))) {
            CoolDown.loginCoolDown.put(player.getName(), System.currentTimeMillis());
        }
    }


}
