/*
 * Saves one string to the app-private file appfile.txt, replacing any earlier content, and reads
 * the whole file back as a string. Writing goes through MainActivity.conProv, while reading and
 * the existence check use the context given to the constructor. Failures are only logged.
 */
package com.pritelor.provisioning;

import android.content.Context;
import android.util.Log;

import com.pritelor.TpSmart.MainActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileManager
{
	FileOutputStream fos = null;
	String appFile = "appfile.txt";
	Context context;
	static String myProvAddData;
	FileInputStream fin=null;
	
	
	FileManager(Context con)
	{
		context=con;
	}
	
	public  void storeData(String addData)
	{
		try
		{
			Log.d("ng", "Storing data");   
			fos = MainActivity.conProv.openFileOutput(appFile, Context.MODE_PRIVATE);
			fos.write(addData.getBytes());
			fos.close();
			
		}
		
		catch(Exception e)
		{
			Log.e("ng", "Exception:"+Log.getStackTraceString(e));

		}
	}
	
	public String getFileData()
	{
		byte[] buffer =new byte[0];
		try
		{
			Log.d("ng", "File Location is "+context.getFilesDir());
			File files=context.getFilesDir();
			String[] fileName=files.list();
			for(String s:fileName)
			{
				Log.d("ng", "File is "+s);
			}
			fin=context.openFileInput(appFile);
			// The buffer is sized from the file channel; if the file cannot be opened, the
			// zero-length buffer gives an empty string.
			buffer =new byte[(int) fin.getChannel().size()];
			new DataInputStream(fin).readFully(buffer);
			fin.close();
		}
		catch(Exception e)
		{
			Log.e("ng", "Exception:"+Log.getStackTraceString(e));

		}
		return new String(buffer);
	}
	public boolean isFileExists()
	{
		File file = new File(context.getFilesDir(),appFile);
		return file.exists(); 
	}
}
