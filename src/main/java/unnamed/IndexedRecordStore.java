/*
 * Adds to BlockedRecordStore a one-byte block after the header, whose high bit marks it as holding
 * a record definition index. Both writeHeader and readHeader end in syncDefinitionIndex, which
 * resets any nonzero index to 0 and selects that definition on the owner, which must be a
 * FormRecordView.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class IndexedRecordStore extends BlockedRecordStore
{
	private byte recordDefinitionIndex;
	public IndexedRecordStore(AppHost owner, String name, byte recordDefinitionIndex)
	{
		super(owner, name, (byte)10);
		this.recordDefinitionIndex=recordDefinitionIndex;
	}
	protected final int writeHeader() throws RecordStoreException
	{
		int result=super.writeHeader();
		if(recordDefinitionIndex!=-1)
		{
			if(recordDefinitionIndex!=0)
			{
				System.out.println(this+" ERROR, recordDefinitionIndex:"+recordDefinitionIndex+" not supported at this time");
				recordDefinitionIndex=0;
			}
			// High bit marks the block as holding the definition index
			byte[] indexBlock=new byte[]{(byte)(128|recordDefinitionIndex)};
			// readHeader looks for this block at the id after the one the base header read returns
			// and, when it finds it, returns the block's id instead.
			result=super.appendRecord(indexBlock, 0, indexBlock.length);
		}
		syncDefinitionIndex();
		return result;
	}
	protected final int readHeader() throws RecordStoreException
	{
		int result=super.readHeader();
		try
		{
			byte[] bytes=readRecordBytes(result+1);
			byte blockType=-1;
			// A null or empty record, or one whose first byte lacks the high bit, sets the index
			// to -1 and leaves the returned id unchanged.
			if(bytes!=null && bytes.length>0 && (bytes[0]&128)!=0)
			{
				blockType=(byte)(bytes[0]&127);
			}
			recordDefinitionIndex=blockType;
			if(recordDefinitionIndex!=-1)
			{
				result++;
			}
		}
		catch(RecordStoreException ignore) {}
		syncDefinitionIndex();
		return result;
	}
	private void syncDefinitionIndex() throws RecordStoreException
	{
		FormRecordView owner=(FormRecordView)getOwner();
		try
		{
			if(recordDefinitionIndex!=0)
			{
				System.out.println("WARNING Fixing recordDefinitionIndex "+recordDefinitionIndex);
				recordDefinitionIndex=0;
			}
			owner.selectRecordDefinition(recordDefinitionIndex);
		}
		catch(Exception ugh)
		{
			// Failures from selectRecordDefinition surface as RecordStoreException with the same
			// message.
			throw new RecordStoreException(ugh.getMessage());
		}
	}
	protected final int headerSize()
	{
		int result=super.headerSize()+100;
		result+=144;
		return result;
	}
	protected final int recordSize()
	{
		return 4*8;
	}
}
