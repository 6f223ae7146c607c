// Stand-in for the Google Play purchase screen (billing): the purchase ends as not completed.
package melnevex.libv3.service.play.billing;

import android.app.Activity;
import android.os.Bundle;

public class BuyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
