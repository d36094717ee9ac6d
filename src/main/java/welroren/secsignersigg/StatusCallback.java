package welroren.secsignersigg;

///
/// Reports validity status
interface StatusCallback
{
    /// Reports a description together with its validity status.
    public abstract void report(String definingFileName, boolean definingValidity);
}
