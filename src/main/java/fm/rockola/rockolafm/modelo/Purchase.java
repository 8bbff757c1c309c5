package fm.rockola.rockolafm.modelo;

/**
 * Holds the fields of one purchase record: an id, a signature, the signed data and the slot it
 * applies to. The constructor sets all four, and plain getters and setters expose them without any
 * validation.
 */
public class Purchase
{
	int purchaseId;
	String signature;
	String signed_data;
	int slot_id;

	public int getPurchaseId()
	{
		return purchaseId;
	}

	public void setPurchaseId(int purchaseId)
	{
		this.purchaseId = purchaseId;
	}

	public String getSignature()
	{
		return signature;
	}

	public void setSignature(String signature)
	{
		this.signature = signature;
	}

	public String getSigned_data()
	{
		return signed_data;
	}

	public void setSigned_data(String signed_data)
	{
		this.signed_data = signed_data;
	}

	public int getSlot_id()
	{
		return slot_id;
	}

	public void setSlot_id(int slot_id)
	{
		this.slot_id = slot_id;
	}

	/**
	 * Every field must be given here, because the class has no no-argument constructor.
	 */
	public Purchase(int purchaseId, String signature, String signed_data,
			int slot_id)
	{
		this.purchaseId = purchaseId;
		this.signature = signature;
		this.signed_data = signed_data;
		this.slot_id = slot_id;
	}

}
