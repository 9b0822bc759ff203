import static org.junit.Assert.assertEquals;
import org.junit.Test;

public class BootSmokeTest {
    @Test
    public void titleHandsOverToGameCanvas() throws Exception {
        GameDriver d = GameDriver.start();
        d.keys('5').waitState(11, 5000);
        assertEquals(11, d.num("state"));
    }
}
