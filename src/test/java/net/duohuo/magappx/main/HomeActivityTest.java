package net.duohuo.magappx.main;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.kaiyuanrm.app.R;

import net.duohuo.magappx.TestSupport;
import net.duohuo.magappx.common.view.LocalListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void startPageShowsSlidesAndCardsFromTheServer() throws Exception {
        StubServer server = TestSupport.startStubServer();
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
            LocalListView list = (LocalListView) home.findViewById(R.id.list);
            ViewGroup slideDots = (ViewGroup) home.slideView.getView().findViewById(R.id.dot1s);
            TestSupport.waitFor(() -> list.getPageAdapter().getItems().size() == 10 && slideDots.getChildCount() == 2);

            assertEquals(12, list.getRecyclerView().getAdapter().getItemCount());
            assertEquals(2, ((ViewGroup) list.getRecyclerView().getChildAt(1).findViewById(R.id.dot2s)).getChildCount());
            assertEquals("小林", ((android.widget.TextView) list.getRecyclerView().getChildAt(2).findViewById(R.id.name)).getText().toString());
        } finally {
            TestSupport.stopStubServer(server);
        }
    }
}
