/*
 * Watches an EditText and enforces a character limit. Whenever the text grows past the limit, it
 * shows a toast with the current and allowed counts, plus a dialog whose confirm button trims the
 * text back to the limit.
 */
package com.evbeto.ldt.net;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

public class TextChange implements TextWatcher
{
	private EditText view;
	private int num_text; 
	private Context t_context;
	public TextChange(EditText v,int i,Context context)
	{
		 view=v;
		 num_text=i;
		 t_context=context;
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after)
	{
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		int len = s.length();
		// For example, with num_text 10, typing an 11th character triggers both messages, while
		// exactly 10 characters does not.
		if (len > num_text)
		{
			// 提示用户不能在继续输入
			Toast.makeText(
					t_context,
					"您当前的字符数是：" +view.getText().length()+ "，您被允许的字符数是：" +num_text,
					Toast.LENGTH_LONG).show();
			AlertDialog.Builder nums_text=new AlertDialog.Builder(t_context);
			nums_text.setTitle("提示");
			nums_text.setMessage("请您将字数控制在"+num_text+"个以内,目前已超出限制");
			nums_text.setPositiveButton("确定", new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String s = view.getText().toString();
					// Keeps the first num_text characters and moves the cursor to the end. setText
					// fires this watcher again, but the length now equals the limit, so no new
					// dialog opens.
					view.setText(s.substring(0, num_text));
					view.setSelection(num_text);
					
				}
			});
			nums_text.show();
			return;
		}
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		
	}

}
