package welroren.secsignersigg;

//----------------------
// class QSignCard
//	reads EF_SFVer to choose between the limited and the unlimited card variant
//
class QSignCard extends SigGCard implements ContentProvider
{

	public static QSignCard openCard(SmartCardSession so) throws CardStatusException, SecPkiException
	{
		// The base card is created first, because reading EF_SFVer needs an open card.
		QSignCard card=new QSignCard(so);
		String s=card.getTokenLabel();
		Log.debug("tokenInfo " + s);
		
		/** for signature token SFVer field*/
		byte[]byteArray;
		String sfVersion=null;
		try
		{
			byteArray=card.readSfVersion();
			sfVersion=new String(byteArray,"UTF-8");	
			Log.debug("sfVersion " + sfVersion);
		}
		catch(Exception excp) 
		{
			Log.debug("EF_SFVer cannot be read: " + excp);
			Log.exception(excp);
		}
		
		// Any SFVer text that contains "unlimited" selects the unlimited variant. A second object
		// is then created on the same session.
		if(null!=sfVersion&&sfVersion.indexOf("unlimited")>=0)
			card=new UnlimitedQSignCard(so);
		
		return card;
	}	

	protected QSignCard(SmartCardSession so) throws CardStatusException, SecPkiException {
		super(so, false, true, false);
	}

    //private methods ****************************************************************************************************
    private final byte[] readSfVersion() throws CardStatusException, SecPkiException
	{
		// The application is selected so that file 0x5600 resolves inside it.
		selectApplication();
		return readFile2(0x5600);
	}
	
	@Override
	public String getCardName()
	{
		return "TC QSign 2.0";
	}
	
	@Override
	protected void setSecurityEnv(int type, boolean move, FilePath path, int fileType) throws CardStatusException, SecPkiException
	{
		//no security environment is set for template 0xB6
		if(type!=0xB6)
			super.setSecurityEnv(type, move, path, fileType);
	}
}
