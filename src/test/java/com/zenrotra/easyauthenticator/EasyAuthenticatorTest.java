/*
 * Drives the plug-in end to end. start writes optional Messages.yml text into a temporary plugins
 * folder and loads target/classes, run dispatches one console line and returns what was printed
 * meanwhile, and find pulls the first regex group out of that output or fails the test. Most tests
 * join a player with authenticator.required, read the secret from the join output, and answer with
 * the current time-based code that the GoogleAuthenticator library computes. State is checked
 * through the plug-in's locked set and by rereading config.yml from disk. The last test checks
 * backup_code against known counter-based values.
 */
package com.zenrotra.easyauthenticator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test starts the stand-in server on the plug-in's classes and plays the players' part with console lines
class EasyAuthenticatorTest {
    /**
     * Group 1 captures the Base32 secret that follows the § colour code in the printed line.
     */
    private static final String SECRET = "Your Code is §3 (\\w+) ";
    private static final String BACKUP = "New Code: §3 (\\d+) ";
    private static final String WRONG = "Sorry that isnt right";
    private static final String GRANTED = "access granted";
    private static final String LOGIN = "Please Enter Your 2FA Code!";
    private static final String NOT_VERIFIED = "you didnt say the magic word";

    /**
     * JUnit gives each test a new empty folder, so saved settings never carry over between tests,
     * while start can run again on the same folder to show what a test persisted.
     */
    @TempDir
    Path folder;
    /**
     * Each new Server sets itself as Bukkit's static server, so player lookups follow the most
     * recently started one.
     */
    private Server server;

    // Writes the given lines to Messages.yml, if any, then starts the server with the plug-in
    private void start(String... messages) throws Exception {
        Path data = Files.createDirectories(folder.resolve("plugins/EasyAuthenticator"));
        // With no lines, Messages.yml stays absent, so the plug-in writes its own defaults, which
        // the first test reads back.
        if (messages.length > 0) {
            // A single flow-style line such as Auth: {RemainLoggedInForSeconds: 0} is already a
            // whole YAML file.
            Files.writeString(data.resolve("Messages.yml"), String.join("\n", messages));
        }
        server = new Server(folder.toFile());
        // Loads the compiled classes folder, not a jar; the URL class loader takes either, as long
        // as plugin.yml is among the resources there.
        server.load(new File("target/classes"));
    }

    private String run(String line) throws Exception {
        // System.out is swapped only around the dispatch and restored in finally, so a thrown
        // exception doesn't leave later output captured.
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            // dispatch waits for the scheduled asynchronous tasks, so output from the update check
            // lands in this capture too.
            server.dispatch(line);
        } finally {
            System.setOut(console);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // The whole output is the failure message, which shows what the plug-in actually printed.
        assertTrue(matcher.find(), text);
        return matcher.group(1);
    }

    private static String code(String secret) {
        // getTotpPassword gives an int, so a code such as 012345 is sent as 12345.
        return String.valueOf(new GoogleAuthenticator().getTotpPassword(secret));
    }

    private static UUID uuid(String name) {
        // Works only for online players; after quit the lookup gives null and this throws.
        return Bukkit.getPlayerExact(name).getUniqueId();
    }

    private static boolean locked(String name) {
        return EasyAuthenticator.getPlugin().getAuthlocked().contains(uuid(name));
    }

    private FileConfiguration config() {
        // Reads the file afresh on each call, so it shows what the plug-in has saved to disk.
        return YamlConfiguration.loadConfiguration(folder.resolve("plugins/EasyAuthenticator/config.yml").toFile());
    }

    // First join and setup with the current code; gives the secret
    private String setUp(String name, String... permissions) throws Exception {
        // With no extra permissions, the join line ends in a space, which dispatch's split drops
        // as a trailing empty word.
        String secret = find(SECRET, run("join " + name + " authenticator.required " + String.join(" ", permissions)));
        assertTrue(run("chat " + name + " " + code(secret)).contains(GRANTED));
        return secret;
    }

    @Test
    void startWritesTheDefaultsAndReadsTheOwnersEdits() throws Exception {
        start();
        Path messages = folder.resolve("plugins/EasyAuthenticator/Messages.yml");
        FileConfiguration written = YamlConfiguration.loadConfiguration(messages.toFile());
        assertEquals("&6EasyAuth * &7", written.getString("Message.Prefix"));
        assertEquals(6, written.getStringList("Message.LoginNew").size());
        assertEquals(5, written.getInt("Auth.TimeRetry"));
        assertTrue(written.getBoolean("Blocked.Command"));
        assertTrue(Files.exists(messages.resolveSibling("config.yml")));

        // Editing the written prefix and starting again shows that an existing Messages.yml is
        // read, not overwritten, and its & codes print as § codes: &6Castle * &7 becomes §6Castle
        // * §7.
        Files.writeString(messages, Files.readString(messages).replace("EasyAuth *", "Castle *"));
        start();
        assertTrue(run("join Ann authenticator.required").contains("[Ann] §6Castle * §7§8Your Code is"));
    }

    @Test
    void firstJoinGivesASecretThatTheCurrentCodeConfirms() throws Exception {
        start();
        // Cy joins without authenticator.required and is online only to witness what gets
        // broadcast.
        run("join Cy");
        String join = run("join Bea authenticator.required");
        String secret = find(SECRET, join);
        String backup = find("Your Backup Code is §3 (\\d+) ", join);
        // Decoded, the clickable address holds ServerName:Bea?secret= followed by the secret.
        assertTrue(find("(\\{COPY_TO_CLIPBOARD .*})", join).contains("ServerName%3ABea%3Fsecret%3D" + secret));
        assertTrue(locked("Bea"));

        // A non-number and a seven-digit number are both refused, and the chat line is cancelled
        // so nobody sees it.
        for (String wrong : List.of("hello", "1000000")) {
            String answer = run("chat Bea " + wrong);
            assertTrue(answer.contains(WRONG) && answer.contains("chat Bea: cancelled"), answer);
        }
        String setup = run("chat Bea " + code(secret));
        assertTrue(setup.contains(GRANTED) && setup.contains("Sorry for the hassle"), setup);
        assertEquals(backup, find(BACKUP, setup));
        // The confirming code must not reach other players as chat.
        assertFalse(setup.contains("[Cy]"), setup);
        assertFalse(locked("Bea"));
        assertEquals(secret, config().getString("authcodes." + uuid("Bea") + ".code"));
        // Counter 1 is stored once setup succeeds; the backup test expects 2 after one backup code
        // is spent.
        assertEquals(1, config().getInt("authcodes." + uuid("Bea") + ".backup"));
    }

    @Test
    void laterJoinAsksForTheCodeAndMakesAWrongTryWait() throws Exception {
        // With RemainLoggedInForSeconds at 0, every rejoin asks for a code again.
        start("Auth: {RemainLoggedInForSeconds: 0}");
        String secret = setUp("Dan");
        setUp("Eve");
        run("quit Dan");
        run("quit Eve");

        assertTrue(run("join Dan authenticator.required").contains(LOGIN));
        assertTrue(locked("Dan"));
        assertTrue(run("chat Dan " + code(secret)).contains(GRANTED));
        assertFalse(locked("Dan"));

        run("join Eve authenticator.required");
        assertTrue(run("chat Eve 1000000").contains(WRONG));
        // The first wrong code starts a wait of TimeRetry, 5 seconds by default; a second try
        // inside it gets the remaining wait, 4 or 5 depending on elapsed time, and no wrong-code
        // message.
        String retry = run("chat Eve 1000000");
        assertTrue(retry.matches("(?s).*You Cant do that again for [45] seconds.*") && !retry.contains(WRONG), retry);
    }

    @Test
    void backupCodeLetsInOnceAndMovesOn() throws Exception {
        // TimeRetry 0 lets each attempt be checked at once, with no wait after a failure.
        start("Auth: {RemainLoggedInForSeconds: 0, TimeRetry: 0}");
        setUp("Fay");
        // A verified player's /auth backup prints the backup code to use at a later login.
        String backup = find(BACKUP, run("chat Fay /auth backup"));
        run("quit Fay");
        run("join Fay authenticator.required");

        String used = run("chat Fay " + backup);
        assertTrue(used.contains(GRANTED), used);
        assertFalse(locked("Fay"));
        // Spending the backup code hands out a new one and moves the stored counter from 1 to 2,
        // so the old code is refused at the next login.
        assertNotEquals(backup, find(BACKUP, used));
        assertEquals(2, config().getInt("authcodes." + uuid("Fay") + ".backup"));

        run("quit Fay");
        run("join Fay authenticator.required");
        assertTrue(run("chat Fay " + backup).contains(WRONG));
        assertTrue(locked("Fay"));
    }

    @Test
    void verifiedPlayerStaysLoggedInForAWhile() throws Exception {
        // The 2100 ms sleep below passes this two-second window with a 100 ms margin.
        start("Auth: {RemainLoggedInForSeconds: 2}");
        setUp("Gus");
        run("quit Gus");
        // Within the window, the rejoin is let in without a code.
        assertTrue(run("join Gus authenticator.required").contains("Welcome back Gus"));
        assertFalse(locked("Gus"));

        run("quit Gus");
        Thread.sleep(2100);
        assertTrue(run("join Gus authenticator.required").contains(LOGIN));
        assertTrue(locked("Gus"));
    }

    @Test
    void opIsToldOfANewerVersionOnly() throws Exception {
        start();
        Path site = Files.createDirectories(folder.resolve("site"));
        // site.toUri() ends in a slash because the folder exists, so appending the resource id
        // names the file 81874 inside it.
        System.setProperty(UpdateCheck.ADDRESS_SETTING, site.toUri().toString());
        try {
            // UpdateCheck trims the trailing newline, so the reply compares as 9.9.
            Files.writeString(site.resolve("81874"), "9.9\n");
            // The word op becomes the player's op flag rather than a permission; only an op is
            // told of the update.
            String join = run("join Hal op");
            assertTrue(join.contains("outdated version of Easy Authenticator\nlatest version is : §a9.9"), join);
            assertTrue(join.contains("[Hal] Click me {OPEN_URL https://"), join);

            // Writing the running version makes the next join report nothing.
            Files.writeString(site.resolve("81874"), EasyAuthenticator.getPlugin().getDescription().getVersion());
            run("quit Hal");
            assertFalse(run("join Hal op").contains("outdated"));
        } finally {
            // Clearing the property in finally keeps later tests on the default address.
            System.clearProperty(UpdateCheck.ADDRESS_SETTING);
        }
    }

    @Test
    void lockedPlayerIsHeldUntilVerified() throws Exception {
        start("Blocked: {Move: true}");
        // Rejoining while locked must not leave the player locked after the code
        for (int i = 0; i < 2; i++) {
            run("join Ida authenticator.required");
            run("quit Ida");
        }
        String secret = find(SECRET, run("join Ida authenticator.required"));
        // Messages.yml sets only Blocked.Move, yet break and place are cancelled as well.
        for (String line : List.of("break Ida", "place Ida", "move Ida")) {
            assertTrue(run(line).contains(": cancelled"), line);
        }
        String command = run("chat Ida /auth credit");
        // The locked player's command is cancelled before it runs, so the credit text never
        // appears.
        assertTrue(command.contains(NOT_VERIFIED) && command.contains(": cancelled") && !command.contains("Easy Auth"));

        run("chat Ida " + code(secret));
        // Once the code is accepted, every action and the command go through.
        for (String line : List.of("break Ida", "place Ida", "move Ida", "chat Ida /auth credit")) {
            assertTrue(run(line).contains(": not cancelled"), line);
        }
    }

    @Test
    void resetGivesANewSecretAndTheOldOneIsGone() throws Exception {
        start();
        String old = setUp("Jo");
        // /auth reset with no name resets the sender: a new secret, locked again, and the entry
        // removed from config.yml.
        String reset = run("chat Jo /auth reset");
        assertTrue(reset.contains("Your Password was reset"), reset);
        assertNotEquals(old, find(SECRET, reset));
        assertTrue(locked("Jo"));
        assertFalse(config().contains("authcodes." + uuid("Jo")));
        run("quit Jo");

        // Starting again on the same folder rereads the disk, so Jo joins as a new player and the
        // old secret's code is refused.
        start();
        String join = run("join Jo authenticator.required");
        assertTrue(join.contains("Your Code is") && !join.contains(LOGIN), join);
        assertTrue(run("chat Jo " + code(old)).contains(WRONG));

        setUp("Kit");
        setUp("Lee", "authenticator.admin");
        // An authenticator.admin holder can reset another online player, who gets both the reset
        // and the new-secret messages.
        String byAdmin = run("chat Lee /auth reset Kit");
        assertTrue(byAdmin.contains("[Kit] §6EasyAuth * §7§8Your Password was reset") && byAdmin.contains("[Kit] §6EasyAuth * §7§8Your Code is"), byAdmin);
        assertTrue(locked("Kit"));
        assertFalse(config().contains("authcodes." + uuid("Kit")));
        // An unknown name gets the usage text and resets nobody, not even the sender.
        assertTrue(run("chat Lee /auth reset Nobody").contains("Do /auth <credit, reset,backup> player"));
        assertTrue(config().contains("authcodes." + uuid("Lee")));
    }

    @Test
    void authCommandAnswers() throws Exception {
        start("Blocked: {Command: false}");
        setUp("Max");
        String help = "Do /auth <credit, reset,backup> player";
        assertTrue(run("chat Max /auth credit").contains("[Max] §b§lEasy Auth §7created with love by §9Quillmark"));
        assertTrue(run("chat Max /auth").contains(help));
        assertTrue(run("chat Max /auth nonsense").contains(help));

        run("join Ned");
        // A player without authenticator.required is refused even /auth credit.
        assertTrue(run("chat Ned /auth credit").contains("Silly Goose, hands off!"));

        run("join Oz authenticator.required");
        String locked = run("chat Oz /auth backup");
        // With Blocked.Command off, a locked player's command is not cancelled, but it still gets
        // only the not-verified answer.
        assertTrue(locked.contains(NOT_VERIFIED) && locked.contains(": not cancelled") && !locked.contains("New Code"), locked);
        // Move is not blocked under these settings.
        assertTrue(run("move Oz").contains(": not cancelled"));
    }

    @Test
    void backupCodesAreTheCounterBasedCodesOfTheSecret() throws Exception {
        // RFC 4226's test key "12345678901234567890" and its codes for the counters 1 and 2
        byte[] key = KeyHandler.toByte("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ");
        assertEquals(287082, KeyHandler.backup_code(key, 1));
        assertEquals(359152, KeyHandler.backup_code(key, 2));
    }
}
