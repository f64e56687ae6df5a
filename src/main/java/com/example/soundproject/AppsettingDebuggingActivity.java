/*
 * Takes a collection-module number from a text field and, once it is exactly nine characters after
 * trimming, opens ModStateActivity with that number in the extras; otherwise it shows a toast
 * asking for a nine-digit number.
 */
package com.example.soundproject;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class AppsettingDebuggingActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText edit_ModuleNo; //采集模块编号输入
    private Button btn_modquery;    //查询采集模块状态

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appsetting_debugging);

        edit_ModuleNo = findViewById(R.id.edit_ModuleNo);
        btn_modquery = findViewById(R.id.btn_modquery);
        btn_modquery.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the query button is registered with this listener, so any other id does nothing.
        if (id == R.id.btn_modquery) {
            String ModuleNo = edit_ModuleNo.getText().toString().trim();
            // Empty and wrong-length input get the same prompt; the check counts characters, not
            // digits, so "12345678" (8) is rejected while any nine characters, letters included,
            // pass.
            if(TextUtils.isEmpty(ModuleNo)){
                Toast.makeText(AppsettingDebuggingActivity.this,"请输入9位的采集模块编号",Toast.LENGTH_SHORT).show();
            }else if(ModuleNo.length() != 9){
                Toast.makeText(AppsettingDebuggingActivity.this,"请输入9位的采集模块编号",Toast.LENGTH_SHORT).show();
            }else {
                Bundle bundle=new Bundle();
                // The receiving activity gets the trimmed number under the key "moduleNo".
                bundle.putString("moduleNo", ModuleNo);

                Intent intent = new Intent(AppsettingDebuggingActivity.this,ModStateActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }
}
