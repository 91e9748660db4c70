/*
 * Interprets a program held as lines of text: onCreate loads the lines into an ExecContext,
 * resetAndLoad clears the run state, unpacks any data zip and posts runner, and runStatements
 * feeds one line at a time to execute. Statements are parsed straight from the text by a recursive
 * descent over pos, from evalBitwiseExpression through evaluateRelation, additive, term and unary
 * to primary, which gives & and | the lowest precedence. Each level returns a number and leaves
 * valueText non-null when the result is text. The static variables list, errorCode, running and
 * pending are shared with the dialog listeners and the USB receiver. A DIALOG sets pending, which
 * ends the loop, and clearPending reposts runner to go on at the next line.
 */
package com.velritix.basiccore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.runtime.ArrayInfo;
import app.runtime.Condition;
import app.runtime.DialogExitListener;
import app.runtime.DialogOneListener;
import app.runtime.DialogTwoListener;
import app.runtime.DialogZeroListener;
import app.runtime.ErrorCode;
import app.runtime.ExecContext;
import app.runtime.Handle;
import app.runtime.MenuItemClickListener;
import app.runtime.StringItem;
import app.runtime.UsbPermissionReceiver;
import app.runtime.UsbSerialPort;

import com.evtetra.barm.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Runs a program, one statement a line, and shows its output on a scrolling text screen.
 * Statements run on the main looper; a DIALOG pauses the run until its button resumes it.
 */
public class Run extends Activity
{
	/**
	 * Set to false by END, reportError or stopRunning; the loop stops before the next statement.
	 */
	public static boolean running = false;
	/**
	 * When set, the next resetAndLoad stops the Run that is still active before taking over.
	 */
	public static boolean stopRequested = false;
	/**
	 * The variable that receives a DIALOG's result; setDialogResult writes its element 0.
	 */
	public static Condition pendingCallback = null;
	/**
	 * The array whose elements label the dialog's buttons.
	 */
	public static Condition dialogButtonVar = null;
	public static String currentFilePath = null;
	/**
	 * Four ports, made afresh by each onCreate.
	 */
	public static UsbSerialPort[] usbConnections = null;
	// The first error of the run, 0 while there is none
	public static int errorCode = 0;

	// The Run whose program runs, and the program's variables
	private static Run active = null;
	/**
	 * Shared by every Run and cleared by resetAndLoad; find searches it by name, and valueAt
	 * indexes it in the order of creation.
	 */
	private static final ArrayList<Condition> variables = new ArrayList<Condition>();

	// The USB channel and the line settings that a granted permission opens the port with:
	//  device name, baud rate, data bits, stop bits, parity and control lines
	public int usbChannel = 0;
	public String deviceName = "";
	public int baudRate = 9600;
	public int dataBits = 8;
	/**
	 * 0 means one stop bit in CDC coding.
	 */
	public int stopBits = 0;
	public int parity = 0;
	/**
	 * 3 raises both DTR and RTS.
	 */
	public int controlLines = 3;

	private Bundle params;
	/**
	 * Set to null once taken, so a later resetAndLoad does not unpack it again.
	 */
	private String dataZip;
	private ExecContext code;
	private int lineCount;
	/**
	 * Index of the next line to run.
	 */
	private int pc;
	private String statement = "";
	/**
	 * Parse cursor into statement, moved by peek, expect and the evaluators.
	 */
	private int pos;
	// Text of the value just evaluated, null when it is a number
	private String valueText;
	/**
	 * The last text literal or text result of a relation; getOutputText hands it out.
	 */
	private String outputText = "";
	/**
	 * True while a dialog waits; it keeps runStatements from going on.
	 */
	private boolean pending = false;
	private boolean autoInit;
	private String dialogMessage;
	private ScrollView outputScroll;
	private TextView output;
	private Handler handler;
	private UsbPermissionReceiver usbReceiver;

	/**
	 * A single instance, so that stopRunning's removeCallbacks can cancel a post that has not run
	 * yet.
	 */
	private final Runnable runner = new Runnable()
	{
		@Override
		public void run()
		{
			runStatements();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		params = getIntent().getBundleExtra("com.velritix.basic.EXECUTABLE");
		dataZip = params.getString("data_zip_name");

		outputScroll = (ScrollView)getLayoutInflater().inflate(R.layout.run, null);
		output = (TextView)outputScroll.findViewById(R.id.run_output);
		applyScreenLayout();
		// Bound to the main looper, so statements run on the UI thread, between the dialog and key
		// events.
		handler = new Handler(Looper.getMainLooper());

		// Four USB serial channels, opened by the receiver once permission is granted
		usbConnections = new UsbSerialPort[4];
		for(int i = 0; i < usbConnections.length; i++)
			usbConnections[i] = new UsbSerialPort(this);
		usbReceiver = new UsbPermissionReceiver(this);
		IntentFilter filter = new IntentFilter("com.velritix.basiccore.USB_SERIAL_PERMISSION");
		// From Android 13 a receiver registered at runtime must state whether it is exported; this
		// one gets only the app's own broadcasts.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(usbReceiver, filter);

		String[] lines = params.getStringArray("icode");
		lineCount = lines.length;
		code = new ExecContext(null, lineCount);
		for(int i = 0; i < lineCount; i++)
			code.setItem(1000 + i, new StringItem(false, lines[i]));

		resetAndLoad();
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(usbReceiver);
		// Only the Run that owns the program stops it, so a newer Run keeps running.
		if(active == this)
		{
			stopRunning(this);
			active = null;
		}
		super.onDestroy();
	}

	//-------------------------------------------------------------------------
	// The base folder: in the app's files when use_internal_storage, else in the storage
	//  chosen in Settings.

	public File getBaseFolder()
	{
		String root;
		if(params.getBoolean("use_internal_storage", false))
			root = getFilesDir().getAbsolutePath();
		else
			root = PreferenceManager.getDefaultSharedPreferences(this).getString("storage",
				Environment.getExternalStorageDirectory().getAbsolutePath());
		return new File(root, params.getString("base_dir_name", ""));
	}

	// Unpacks the data zip that AutoRun copied into the base folder, then deletes it, so that
	//  the next update can copy a new one.
	private boolean unpackData()
	{
		if(dataZip == null)
			return true;
		File base = getBaseFolder();
		File zip = new File(base, dataZip);
		// Cleared before the attempt, so a failed unpack is not tried again on the next reset.
		dataZip = null;
		try
		{
			ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
			byte[] buf = new byte[8192];
			ZipEntry entry;
			while((entry = in.getNextEntry()) != null)
			{
				File f = new File(base, entry.getName());
				if(entry.isDirectory())
				{
					f.mkdirs();
					continue;
				}
				// Parent folders are made because entries can come without a directory entry of
				// their own.
				f.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(f);
				int len;
				while((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
				out.close();
			}
			in.close();
			// The zip is deleted only after every entry has been written.
			zip.delete();
			return true;
		}
		catch(IOException e)
		{
			// Stops the run; returning false also keeps runner from being posted.
			reportError(ErrorCode.ERR_UNPACK, e.getMessage());
			return false;
		}
	}

	//-------------------------------------------------------------------------
	// Running

	public void resetAndLoad()
	{
		if(stopRequested && active != null)
			stopRunning(active);
		stopRequested = false;
		// Made active before anything can fail, so reportError prints to this screen.
		active = this;
		output.setText("");
		outputText = "";
		variables.clear();
		errorCode = 0;
		pendingCallback = null;
		dialogButtonVar = null;
		autoInit = Settings.isAutoInitVariables(this);
		pc = 0;
		// The run starts only when any data was unpacked.
		running = unpackData();
		if(running)
			handler.post(runner);
	}

	public static void stopRunning(Run r)
	{
		running = false;
		r.pending = false;
		r.handler.removeCallbacks(r.runner);
	}

	private void runStatements()
	{
		// pc moves on before execute, so a line that opens a dialog resumes at the following line.
		while(running && !pending && pc < lineCount)
		{
			statement = ((StringItem)code.items[pc++]).getText();
			pos = 0;
			execute();
		}
		// Left true while a dialog waits, so that the repost from clearPending goes on.
		if(!pending)
			running = false;
		scheduleScroll();
	}

	private void execute()
	{
		// A blank line does nothing.
		if(peek() == 0)
			return;
		// A line that begins with no keyword is parsed again from here as an assignment; since
		// identifier takes the whole word, "PRINTER = 3" assigns to PRINTER.
		int start = pos;
		String word = identifier();
		if(word.equals("PRINT"))
		{
			double v = evalBitwiseExpression();
			if(errorCode == 0)
				print(valueText != null ? valueText : Condition.format(v));
		}
		else if(word.equals("END"))
			running = false;
		else if(word.equals("DIM"))
		{
			String name = variableName();
			expect('[');
			int n = toIntChecked(evaluateRelation());
			expect(']');
			// For example, DIM A[0] reports A[0].
			if(n < 1)
				reportError(ErrorCode.ERR_INDEX, name + "[" + n + "]");
			if(errorCode == 0)
			{
				// A new DIM replaces any variable of that name with a zeroed array; when there is
				// none, find gives null and remove does nothing.
				variables.remove(find(name));
				variables.add(new Condition(name, n));
			}
		}
		else if(word.equals("DIALOG"))
		{
			evaluateRelation();
			// The message has to be text; a number leaves valueText null.
			String message = valueText;
			if(message == null)
				reportError(ErrorCode.ERR_TYPE, statement);
			expect(',');
			ArrayInfo buttons = evaluateArrayExpression();
			expect(',');
			String name = variableName();
			// On any error the dialog is not shown and the run is already stopped.
			if(errorCode != 0)
				return;
			dialogMessage = message;
			dialogButtonVar = buttons.array;
			// The result variable is created as a plain one if needed.
			pendingCallback = variable(name);
			pending = true;
			// Id 2 builds the button dialog in onCreateDialog.
			showDialog(2);
		}
		else
		{
			pos = start;
			assign();
		}
		// Text left after a whole statement is an error, as in "PRINT 1 2".
		if(peek() != 0)
			reportError(ErrorCode.ERR_SYNTAX, statement);
	}

	// name = expr, name$ = expr, name[i] = expr, name$[i] = expr
	private void assign()
	{
		String name = variableName();
		boolean element = peek() == '[';
		int index = 0;
		if(element)
		{
			pos++;
			index = toIntChecked(evaluateRelation());
			expect(']');
		}
		expect('=');
		double v = evalBitwiseExpression();
		// The value's kind must match the name: X = "a" and X$ = 1 both give ERR_TYPE.
		if((valueText != null) != name.endsWith("$"))
			reportError(ErrorCode.ERR_TYPE, statement);
		// An element needs an array made by DIM, while a plain name is created on first
		// assignment.
		Condition var = element ? find(name) : variable(name);
		if(var == null)
			reportError(ErrorCode.ERR_UNKNOWNVARIABLE, name);
		else if(index < 0 || index >= var.size())
			reportError(ErrorCode.ERR_INDEX, name + "[" + index + "]");
		if(errorCode != 0)
			return;
		if(var.isNumeric())
			var.numbers[index] = v;
		else
			var.texts[index] = valueText;
	}

	private void print(String text)
	{
		output.append(text + "\n");
		scheduleScroll();
	}

	//-------------------------------------------------------------------------
	// Variables

	private static Condition find(String name)
	{
		for(Condition var : variables)
			if(var.name.equals(name))
				return var;
		return null;
	}

	// The variable of that name, made as a plain one when it has none yet
	private static Condition variable(String name)
	{
		Condition var = find(name);
		if(var == null)
		{
			var = new Condition(name, 1);
			variables.add(var);
		}
		return var;
	}

	/**
	 * Reads element 0 of the variable at that place in creation order.
	 */
	public static double valueAt(int index)
	{
		if(index < 0 || index >= variables.size())
		{
			reportError(ErrorCode.ERR_UNKNOWNVARIABLE, Integer.toString(index));
			return 0;
		}
		Condition var = variables.get(index);
		if(!var.isNumeric())
		{
			reportError(ErrorCode.ERR_TYPE, var.name);
			return 0;
		}
		return var.numbers[0];
	}

	public static boolean isTrue(double v)
	{
		return v != 0;
	}

	public static void setDialogResult(Run r, double v)
	{
		// Whether the result goes into numbers or texts depends on which overload the caller uses.
		pendingCallback.numbers[0] = v;
	}

	public static void setDialogResult(Run r, String s)
	{
		pendingCallback.texts[0] = s;
	}

	public void clearPending()
	{
		pendingCallback = null;
		dialogButtonVar = null;
		pending = false;
		// Reposting runner continues at pc, the line after the DIALOG.
		handler.post(runner);
	}

	//-------------------------------------------------------------------------
	// Errors

	public static void reportError(int code, String detail)
	{
		// Only the first error of a run counts; later ones, often knock-on errors from the same
		// parse, are neither recorded nor printed.
		if(errorCode != 0)
			return;
		errorCode = code;
		running = false;
		if(active != null)
			active.print(active.getString(code) + (detail != null ? ": " + detail : ""));
	}

	public static int toIntChecked(double v)
	{
		// Written as a negated range test so NaN fails too: 0/0 gives ERR_INTRANGE.
		if(!(v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE))
		{
			reportError(ErrorCode.ERR_INTRANGE, Condition.format(v));
			return 0;
		}
		// The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
		return (int)v;
	}

	//-------------------------------------------------------------------------
	// Parsing the current statement

	// Skips spaces and returns the next character, 0 at the end of the statement
	private char peek()
	{
		while(pos < statement.length() && statement.charAt(pos) == ' ')
			pos++;
		// The char 0 stands for the end of the statement.
		return pos < statement.length() ? statement.charAt(pos) : 0;
	}

	public void expect(int c)
	{
		if(peek() != c)
		{
			reportError(ErrorCode.ERR_SYNTAX, statement);
			return;
		}
		pos++;
		// After an opening quote, the text up to the next quote becomes outputText, so "ab" gives
		// ab; there is no escape for a quote.
		if(c == '"')
		{
			int end = statement.indexOf('"', pos);
			if(end < 0)
			{
				reportError(ErrorCode.ERR_SYNTAX, statement);
				// An unclosed string takes the rest of the line, after the error.
				end = statement.length();
			}
			outputText = statement.substring(pos, end);
			pos = Math.min(end + 1, statement.length());
		}
	}

	private String identifier()
	{
		// With no letter first, the result is empty and pos stays put; after the first letter,
		// digits and _ may follow.
		boolean letter = Character.isLetter(peek());
		int start = pos;
		if(letter)
			while(pos < statement.length() && (Character.isLetterOrDigit(statement.charAt(pos)) || statement.charAt(pos) == '_'))
				pos++;
		return statement.substring(start, pos);
	}

	private String variableName()
	{
		String name = identifier();
		if(name.length() == 0)
			reportError(ErrorCode.ERR_SYNTAX, statement);
		else if(pos < statement.length() && statement.charAt(pos) == '$')
		{
			pos++;
			name += "$";
		}
		return name;
	}

	public String getOutputText()
	{
		return outputText;
	}

	public ArrayInfo evaluateArrayExpression()
	{
		// The form is name[] with nothing between the brackets.
		String name = variableName();
		expect('[');
		expect(']');
		Condition var = find(name);
		if(var == null)
		{
			reportError(ErrorCode.ERR_UNKNOWNVARIABLE, name);
			return null;
		}
		return new ArrayInfo(var);
	}

	public Handle evaluateObject(int type)
	{
		// Only a variable or element is accepted here, not an expression.
		double v = readVariable();
		int found = valueText != null ? Handle.TEXT : Handle.NUMBER;
		if(found != type)
		{
			reportError(ErrorCode.ERR_TYPE, statement);
			return null;
		}
		return new Handle(type, valueText != null ? valueText : (Object)v);
	}

	// & and | on whole numbers over relations
	public double evalBitwiseExpression()
	{
		double v = evaluateRelation();
		char c;
		while((c = peek()) == '&' || c == '|')
		{
			pos++;
			String left = valueText;
			double w = evaluateRelation();
			if(left != null || valueText != null)
				reportError(ErrorCode.ERR_TYPE, statement);
			// Both sides are converted with toIntChecked: 6 & 3 gives 2 and 6 | 3 gives 7.
			v = c == '&' ? toIntChecked(v) & toIntChecked(w) : toIntChecked(v) | toIntChecked(w);
			valueText = null;
		}
		return v;
	}

	// = <> < > <= >= give 1 or 0; a text result is kept as the output text
	public double evaluateRelation()
	{
		double v = additive();
		String t = valueText;
		String op = null;
		char c = peek();
		if(c == '=' || c == '<' || c == '>')
		{
			pos++;
			op = String.valueOf(c);
			// The second character is taken without skipping spaces, so <=, >= and <> must be
			// written together.
			char d = pos < statement.length() ? statement.charAt(pos) : 0;
			if((c == '<' && (d == '>' || d == '=')) || (c == '>' && d == '='))
			{
				pos++;
				op += d;
			}
		}
		if(op != null)
		{
			double w = additive();
			String u = valueText;
			if((t == null) != (u == null))
				reportError(ErrorCode.ERR_TYPE, statement);
			// Texts compare with compareTo, so "a" < "b" gives 1.
			int cmp = t != null && u != null ? t.compareTo(u) : (v < w ? -1 : v > w ? 1 : 0);
			boolean r = op.equals("=") ? cmp == 0 : op.equals("<>") ? cmp != 0 : op.equals("<") ? cmp < 0
				: op.equals(">") ? cmp > 0 : op.equals("<=") ? cmp <= 0 : cmp >= 0;
			// A comparison is always numeric: 2 < 3 gives 1.
			v = r ? 1 : 0;
			t = null;
		}
		valueText = t;
		if(t != null)
			outputText = t;
		return v;
	}

	// + - (+ joins text)
	private double additive()
	{
		double v = term();
		String t = valueText;
		char c;
		while((c = peek()) == '+' || c == '-')
		{
			pos++;
			double w = term();
			String u = valueText;
			if(c == '+' && (t != null || u != null))
				t = (t != null ? t : Condition.format(v)) + (u != null ? u : Condition.format(w));
			else if(t != null || u != null)
				reportError(ErrorCode.ERR_TYPE, statement);
			else
				v = c == '+' ? v + w : v - w;
		}
		valueText = t;
		return v;
	}

	private double term()
	{
		double v = unary();
		String t = valueText;
		char c;
		while((c = peek()) == '*' || c == '/')
		{
			pos++;
			double w = unary();
			if(t != null || valueText != null)
				reportError(ErrorCode.ERR_TYPE, statement);
			// Division follows double arithmetic, so 1/0 gives Infinity with no error.
			v = c == '*' ? v * w : v / w;
		}
		valueText = t;
		return v;
	}

	private double unary()
	{
		if(peek() != '-')
			return primary();
		pos++;
		// Recurses, so --2 gives 2.
		double v = -unary();
		if(valueText != null)
			reportError(ErrorCode.ERR_TYPE, statement);
		return v;
	}

	private double primary()
	{
		char c = peek();
		// Reset first so that a number literal leaves the result numeric.
		valueText = null;
		if(c == '(')
		{
			pos++;
			double v = evalBitwiseExpression();
			String t = valueText;
			expect(')');
			valueText = t;
			return v;
		}
		if(c == '"')
		{
			expect('"');
			valueText = outputText;
			return 0;
		}
		if(Character.isDigit(c) || c == '.')
		{
			int start = pos;
			// Only digits and dots are taken, with no exponent; "1.2.3" fails to parse and gives
			// ERR_SYNTAX.
			while(pos < statement.length() && (Character.isDigit(statement.charAt(pos)) || statement.charAt(pos) == '.'))
				pos++;
			try
			{
				return Double.parseDouble(statement.substring(start, pos));
			}
			catch(NumberFormatException e)
			{
				reportError(ErrorCode.ERR_SYNTAX, statement);
				return 0;
			}
		}
		return readVariable();
	}

	// A variable or an element name[i]; an unassigned one reads 0 or "" while Settings allows it
	private double readVariable()
	{
		String name = variableName();
		int index = 0;
		if(peek() == '[')
		{
			pos++;
			index = toIntChecked(evaluateRelation());
			expect(']');
		}
		Condition var = find(name);
		// Set before the lookup, so an unknown text variable still reads as text: "" when autoInit
		// allows it.
		valueText = name.endsWith("$") ? "" : null;
		if(var == null)
		{
			if(!autoInit)
				reportError(ErrorCode.ERR_UNKNOWNVARIABLE, name);
			return 0;
		}
		if(index < 0 || index >= var.size())
		{
			reportError(ErrorCode.ERR_INDEX, name + "[" + index + "]");
			return 0;
		}
		if(!var.isNumeric())
		{
			valueText = var.texts[index];
			return 0;
		}
		return var.numbers[index];
	}

	//-------------------------------------------------------------------------
	// Screen, dialogs and keys

	public void applyScreenLayout()
	{
		setContentView(outputScroll);
	}

	public void scheduleScroll()
	{
		// Posted so that it runs after the TextView has laid out the new text.
		outputScroll.post(new Runnable()
		{
			@Override
			public void run()
			{
				outputScroll.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	public void openInExternalEditor(String path, int line)
	{
		if(path == null)
			return;
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setDataAndType(Uri.fromFile(new File(path)), "text/plain");
		if(line >= 0)
			intent.putExtra("line", line);
		String editor = Settings.getEditor(this);
		// Any editor other than "default" is named as the package that must handle the intent.
		if(!"default".equals(editor))
			intent.setPackage(editor);
		try
		{
			startActivity(intent);
		}
		// No editor takes the file: Run finishes all the same
		catch(RuntimeException e){}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if(id == 2)
		{
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setCancelable(false);
			b.setMessage(dialogMessage);
			// Up to three elements become the positive, neutral and negative buttons; elementAt
			// writes numbers as the program prints them, so 1 shows as "1".
			int n = dialogButtonVar.size();
			b.setPositiveButton(dialogButtonVar.elementAt(0), new DialogZeroListener(this));
			if(n > 1)
				b.setNeutralButton(dialogButtonVar.elementAt(1), new DialogOneListener(this));
			if(n > 2)
				b.setNegativeButton(dialogButtonVar.elementAt(2), new DialogTwoListener(this));
			return b.create();
		}
		if(id == 4)
		{
			ListView list = new ListView(this);
			// The same list opens from the menu key and from the options menu.
			list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.run_menu)));
			list.setOnItemClickListener(new MenuItemClickListener(this));
			return new AlertDialog.Builder(this).setView(list).create();
		}
		return super.onCreateDialog(id);
	}

	// Phones without a menu key reach the same list from the action bar
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// A single item, which opens the run menu dialog.
		menu.add(R.string.menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		showDialog(4);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			showDialog(4);
			return true;
		}
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// With confirm_exit, Back asks first, and DialogExitListener handles the OK.
			if(params.getBoolean("confirm_exit", false))
				new AlertDialog.Builder(this)
					.setMessage(R.string.confirm_exit)
					.setPositiveButton(R.string.ok, new DialogExitListener(this))
					.setNegativeButton(R.string.cancel, null)
					.show();
			else
				finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
