/*
 * Tests the feedback page, the user manual pager and the full-screen image pager under
 * Robolectric. The feedback tests check that empty content is refused, that only one submission is
 * accepted, and that a failure injected through `server.failing` can be retried. The pager tests
 * tell images apart by the pixel at (1,1), which `shown` reads through ViewPager's private layout
 * position, and they poll, because images load after a page is shown.
 */
package com.example.soundproject;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.example.soundproject.SoundSockets.MessageTransmit;
import com.example.soundproject.entitys.FeedBack;
import com.example.soundproject.server.ReplacementServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** 意见反馈、操作手册、全屏看图 */
public class SettingsPagesTest extends AppTest {

    /**
     * Looks for the feedback with exactly this content under the server's lock and returns null if
     * none exists.
     */
    private static FeedBack submitted(String content) {
        synchronized (server) {
            for (FeedBack f : server.feedbacks) if (content.equals(f.Content)) return f;
        }
        return null;
    }

    @Test
    public void feedbackRefusesEmptyContentThenSubmitsOnce() {
        AppsettingFeedbackActivity a = Robolectric.setupActivity(AppsettingFeedbackActivity.class);
        a.findViewById(R.id.btn_FeedbackC).performClick();
        // An empty-content refusal appears at once, so no wait is needed.
        assertEquals("建议内容不能为空！", ShadowToast.getTextOfLatestToast());

        String content = "播放页进度条拖动不灵敏 " + System.nanoTime();
        ((EditText) a.findViewById(R.id.edit_feedbackcontent)).setText(content);
        ((EditText) a.findViewById(R.id.edit_feedbackrelationtype)).setText("电话");
        ((EditText) a.findViewById(R.id.edit_feedbackrelationname)).setText("13800138000");
        a.findViewById(R.id.btn_FeedbackC).performClick();
        // `showedToast` checks every toast shown, not only the latest, so a later toast cannot
        // hide the success.
        waitFor("feedback toast", () -> ShadowToast.showedToast("意见已提交成功！"));
        FeedBack f = submitted(content);
        assertEquals("电话", f.RelationType);
        assertEquals("13800138000", f.RelationName);

        int before = server.feedbacks.size();
        a.findViewById(R.id.btn_FeedbackC).performClick();
        // After a success, another click is refused with a different message and sends nothing.
        assertEquals("意见已提交！", ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.feedbacks.size());
    }

    @Test
    public void feedbackFailureIsToldAndCanBeSubmittedAgain() {
        AppsettingFeedbackActivity a = Robolectric.setupActivity(AppsettingFeedbackActivity.class);
        String content = "下载列表打不开 " + System.nanoTime();
        ((EditText) a.findViewById(R.id.edit_feedbackcontent)).setText(content);
        server.failing.add("feedback/addfeedback");
        a.findViewById(R.id.btn_FeedbackC).performClick();
        // The injected failure is reported, and the same content is submitted again once the
        // endpoint works.
        waitFor("failure toast", () -> ShadowToast.showedToast("意见提交失败！"));
        server.failing.clear();
        a.findViewById(R.id.btn_FeedbackC).performClick();
        waitFor("feedback toast", () -> ShadowToast.showedToast("意见已提交成功！"));
        assertEquals(content, submitted(content).Content);
    }

    /** 页上 ImageView 位图 (1,1) 处的颜色（无位图时为 0；图都是纯色） */
    private static int shown(ViewPager pager, int page) {
        try {
            // ViewPager children are not ordered by page and exist only for pages near the current
            // one, so each child's private position field is read to find the child for `page`.
            Field pos = ViewPager.LayoutParams.class.getDeclaredField("position");
            pos.setAccessible(true);
            for (int i = 0; i < pager.getChildCount(); i++) {
                ImageView c = (ImageView) pager.getChildAt(i);
                if (pos.getInt(c.getLayoutParams()) == page && c.getDrawable() instanceof BitmapDrawable) {
                    Bitmap b = ((BitmapDrawable) c.getDrawable()).getBitmap();
                    return b.getPixel(1, 1);
                }
            }
            // Returns 0 when the page has no child yet or its bitmap has not been set, so callers
            // keep polling.
            return 0;
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test instead of returning a colour.
            throw new AssertionError(e);
        }
    }

    @Test
    public void manualPagesThroughTenImages() {
        AppsettingManualActivity a = Robolectric.setupActivity(AppsettingManualActivity.class);
        ViewPager pager = a.findViewById(R.id.viewpager_details);
        TextView page = a.findViewById(R.id.tv_details);
        assertEquals(10, pager.getAdapter().getCount());
        assertEquals("1/10", page.getText().toString());
        for (int i = 0; i < 10; i++) {
            // No smooth scroll, so the page label updates at once. Page 0 is already showing.
            if (i > 0) pager.setCurrentItem(i, false);
            assertEquals((i + 1) + "/10", page.getText().toString());
            // `p` is a copy that the lambda can capture. Page i shows drawable "details" + (i +
            // 1).
            int p = i, id = a.getResources().getIdentifier("details" + (i + 1), "drawable", a.getPackageName());
            Bitmap b = BitmapFactory.decodeResource(a.getResources(), id);
            // The expected colour comes from decoding the same drawable, so the test does not
            // depend on fixed values.
            int want = b.getPixel(1, 1);
            waitFor("manual image " + (i + 1), () -> shown(pager, p) == want);
        }
    }

    @Test
    public void fullScreenImagesOpenAtTheGivenPosition() {
        // 与播放页点频谱图时相同的参数
        ReplacementServer.Rec r = server.recordings.get(server.recordings.size() - 1);
        // Builds the image address from parts of the point code and the first 21 characters of the
        // file name.
        String code = r.SoundPointCode, base = "http://" + MessageTransmit.SOCKET_IP + "/ExampleNetFile/ImageFiles/"
                + code.substring(0, 9) + "/" + code.substring(10, 11) + "/SoundImage/" + r.SoundFileName.substring(0, 21);
        String[] srcs = {base + "-all.png", base + "-ft.png", base + "-ftlog.png"};
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewFillActivity.class);
        // The tapped path and the position both point at the last image, so the pager must open
        // there.
        intent.putExtra("imagepath", srcs[2]);
        intent.putExtra("arraysrcs", srcs);
        intent.putExtra("imgposition", 2);
        ImageViewFillActivity a = Robolectric.buildActivity(ImageViewFillActivity.class, intent).setup().get();
        ViewPager pager = a.findViewById(R.id.pager_imageFill);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        // 服务器的波形图、频谱图颜色各不相同
        waitFor("spectrum image", () -> shown(pager, 2) == 0xFF6A5ACD);
        // Jumping to page 0 loads the waveform image, which has a different colour.
        pager.setCurrentItem(0, false);
        waitFor("waveform image", () -> shown(pager, 0) == 0xFF2E8B57);
    }
}
