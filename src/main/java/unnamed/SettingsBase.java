package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * A record store seen through a form: records are the form's items, and the store's metadata
 * holds named values.
 */
public class SettingsBase
{
	private RecordStoreBase store;
	private RecordFormBase form;
	private int maxIndex;
	public SettingsBase(RecordStoreBase store, RecordFormBase form, int maxIndex)
	{
		this.store=store;
		this.form=form;
		this.maxIndex=maxIndex;
	}
	/**
	 * Opens the store with the form. A failure is rethrown unchecked.
	 */
	public final void init()
	{
		try
		{
			store.open(form);
		}
		catch (RecordStoreException e)
		{
			throw new RuntimeException(e.toString());
		}
	}
	public final RecordFormBase getForm()
	{
		return form;
	}
	/**
	 * The store's metadata.
	 */
	public final PreferenceStore getStore()
	{
		return store.getMetadata();
	}
	/**
	 * The keys of the records, as RecordStoreBase.enumerate gives them. A failure is rethrown
	 * unchecked.
	 */
	public final Enumeration enumerate(RecordFilter filter, RecordComparator comparator)
	{
		try
		{
			return store.enumerate(filter, comparator);
		}
		catch (RecordStoreException e)
		{
			throw new RuntimeException(e.toString());
		}
	}
	/**
	 * Reads the record of key back into items, in form's layout.
	 */
	public final void fillForm(Object key, RecordFormBase form, Item[] items) throws RecordStoreException
	{
		form.deserialize(store.readRecord(key), items);
	}
	/**
	 * Adds filled's items as a new record in form's layout and returns its key. A store already
	 * holding maxIndex records is full.
	 */
	public final Object addRecord(RecordFormBase form, RecordFormBase filled) throws RecordStoreException
	{
		if (store.getNumRecords()>=maxIndex)
			throw new RecordStoreFullException("At most "+maxIndex+" records");
		return store.addRecordAndCache(form.serialize(filled.getItems()));
	}
	/**
	 * Closes the store, which writes pending changes.
	 */
	public void close()
	{
		store.close();
	}
}
