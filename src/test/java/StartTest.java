import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashAndLoadingLeadToTheSoundPromptThenTheMainMenu() {
        Phone.start();
        assertTrue(HG.ready);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(13, 3000));
    }
}
