package fun.taldaria.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AccountsTest {
    private final DraslClient drasl = new DraslClient();

    @BeforeEach
    void pin() {
        StandIn.pinJapan();
    }

    @Test
    void registerLogInSaveAndLogOut() {
        drasl.register("Alex", "secret", "INVITE-1");
        DraslClient.Session session = drasl.login("Alex", "secret");
        assertEquals("Alex", session.profileName());

        SessionStore.save(session);
        assertEquals(session, SessionStore.load());
        SessionStore.clear();
        assertNull(SessionStore.load());
    }

    @Test
    void refusalsCarryTheServersMessage() {
        drasl.register("Bob", "secret", "INVITE-2");
        assertEquals("Unknown or used invite code",
            assertThrows(IllegalStateException.class, () -> drasl.register("Carol", "x", "INVITE-2")).getMessage());
        assertEquals("That username is taken",
            assertThrows(IllegalStateException.class, () -> drasl.register("Bob", "x", "NONE")).getMessage());
        assertEquals("Wrong username or password",
            assertThrows(IllegalStateException.class, () -> drasl.login("Bob", "wrong")).getMessage());
    }

    @Test
    void aHostThatDoesNotAnswerIsReportedAndLeft() {
        RegionRouter.setPreferredRegion(RegionRouter.REGION_FINLAND);
        assertThrows(RuntimeException.class, () -> drasl.login("Alex", "secret"));
        assertEquals(StandIn.JAPAN, RegionRouter.resolve());
    }
}
