package tmpserver;
import static org.junit.Assert.assertEquals;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import ws.evvirex.core.service.GenericServices;
import ws.evvirex.loyalty.service.ClubeService;
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzNativeSandboxTmpTest {
  @Test public void otherSandbox() throws Exception {
    server.StubServer.start();
    GenericServices.API_URL = "http://127.0.0.1:8089/api";
    assertEquals(1, ClubeService.authorizer().getJSONObject("result").getInt("status"));
  }
}
