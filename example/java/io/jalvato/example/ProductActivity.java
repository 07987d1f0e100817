package io.jalvato.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import io.jalvato.annotation.DeepLink;

@DeepLink(value = "jalvatoexample://product/detail", desc = "A product's page")
public class ProductActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // When started without a link, getData returns null and the text reads "Opened with null".
        text.setText("Opened with " + getIntent().getData());
        setContentView(text);
    }
}
