/*
 * Registers the default text and settings of the shared Messages.yml configuration held in
 * EasyAuthenticator, then writes them to disk. A default only fills a key the file lacks, so
 * values an admin has edited are kept. onEnable must load messagesConfigFile before calling
 * addDefaults, and it reads the settings only afterwards.
 */
package com.zenrotra.easyauthenticator;

import java.util.ArrayList;
import java.util.List;

public class ConfigUtil {

    public static void addDefaults(){
        List<String> login = new ArrayList <>();
        // UsePrefix decides in onEnable whether Prefix goes before each sent message. The & signs
        // are colour codes that the senders translate.
        EasyAuthenticator.messagesConfigFile.addDefault("Message.UsePrefix",true);
        EasyAuthenticator.messagesConfigFile.addDefault("Message.Prefix","&6EasyAuth * &7");
        login.add("&4Please Enter Your 2FA Code!");
        login.add("&4Or Enter Your Backup Code");
        // Multi-line messages are stored as YAML lists, and csl sends them one line at a time
        // after filling in placeholders such as %CODE% and %BACKUPCODE%.
        EasyAuthenticator.messagesConfigFile.addDefault("Message.Login",login);

        List<String> remainLogin = new ArrayList <>();
        remainLogin.add("&5You are still logged in!");
        remainLogin.add("&5Welcome back %PLAYER%");
        EasyAuthenticator.messagesConfigFile.addDefault("Message.RemainLogin",remainLogin);


        List<String> loginNew = new ArrayList <>();
        loginNew.add("&8Since you have so much power you need to put a 2FA code on your account");
        loginNew.add("&8Your Code is &3 %CODE% ");
        loginNew.add("&8Your Backup Code is &3 %BACKUPCODE% ");
        loginNew.add("&8Please Add 2FA before you leave otherwise you will have to set it up next time");
        // The line containing %QR% is sent as a clickable chat component that copies the QR code
        // link. The marker itself is stripped from the visible text.
        loginNew.add("&2%QR%Click to Copy Link to %QR% QR Code");
        loginNew.add("&8Then use the code you get to confirm in chat!");
        EasyAuthenticator.messagesConfigFile.addDefault("Message.LoginNew",loginNew);

        List<String> backup = new ArrayList <>();
        backup.add("&8Below is your backup code");
        backup.add("New Code: &3 %BACKUPCODE% ");
        EasyAuthenticator.messagesConfigFile.addDefault("Message.BackUpCode",backup);

        List<String> backupNew = new ArrayList <>();
        backupNew.add("&8Below is your new backup code");
        backupNew.add("New Code: &3 %BACKUPCODE% ");
        EasyAuthenticator.messagesConfigFile.addDefault("Message.BackUpCodeNew",backupNew);

        EasyAuthenticator.messagesConfigFile.addDefault("Message.AccessGranted" ,"&3Welcome Back! access granted");
        EasyAuthenticator.messagesConfigFile.addDefault("Message.WrongCode" ,"&4Sorry that isnt right, it will be a six didgit code like ******");
        EasyAuthenticator.messagesConfigFile.addDefault("Message.CommandNotVerified" ,"&4Ah ah ah, you didnt say the magic word");
        EasyAuthenticator.messagesConfigFile.addDefault("Message.CommandNotAllowed" ,"&4Silly Goose, hands off!");
        EasyAuthenticator.messagesConfigFile.addDefault("Message.FinishSetup" ,"&8Sorry for the hassle <3");
        EasyAuthenticator.messagesConfigFile.addDefault("Message.Error" ,"&4We encountered an error. =(");
        EasyAuthenticator.messagesConfigFile.addDefault("Message.CoolDowns" ,"&4You Cant do that again for %seconds% seconds.");
        EasyAuthenticator.messagesConfigFile.addDefault("Message.Help" ,"&6Do /auth <credit, reset,backup> player");


        // Name, with %PLAYER% replaced, and Group are passed with the new secret to build that QR
        // code link.
        EasyAuthenticator.messagesConfigFile.addDefault("Auth.Group" ,"ServerName");
        EasyAuthenticator.messagesConfigFile.addDefault("Auth.Name" ,"%PLAYER%");
        EasyAuthenticator.messagesConfigFile.addDefault("Auth.Reset","&8Your Password was reset please set a new one before logging out.");
        // TimeRetry is the number of seconds a locked player waits between code attempts.
        // RemainLoggedInForSeconds is how long after leaving or verifying a rejoin skips the
        // prompt.
        EasyAuthenticator.messagesConfigFile.addDefault("Auth.TimeRetry",5);
        EasyAuthenticator.messagesConfigFile.addDefault("Auth.RemainLoggedInForSeconds",10);


        // Break, Place and Move are read only in onEnable, so changing them needs a restart.
        // Command is read again on every command.
        EasyAuthenticator.messagesConfigFile.addDefault("Blocked.Break",true);
        EasyAuthenticator.messagesConfigFile.addDefault("Blocked.Place",true);
        EasyAuthenticator.messagesConfigFile.addDefault("Blocked.Move",false);
        EasyAuthenticator.messagesConfigFile.addDefault("Blocked.Command",true);
        // Turns on copyDefaults and saves, which is what puts the defaults above into the file.
        EasyAuthenticator.saveMessages();
    }
}
