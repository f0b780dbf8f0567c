/*
 * Keeps user templates in the SQLite template table through a database handle the caller opens and
 * owns. saveTemplate writes one template: an id of -1 means a new row, and any other id updates
 * the row with that id. getTemplates reads every row back, and createTemplate rebuilds each
 * Template from the cursor row it is on. Name, icon and the string made by toStore are the stored
 * columns, and fromStore reads that string back. prepareTemplates builds nine default templates
 * with localized labels and passes each one through saveTemplate.
 */
package com.draravel.safe.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draravel.safe.Constants;
import com.draravel.safe.Constants.TemplateColumns;
import com.draravel.safe.R;
import com.draravel.safe.bean.Template;

import java.util.ArrayList;
import java.util.List;

public class TemplateDAO {
	/**
	 * Supplied by the caller and never opened or closed here, so it must stay open as long as this
	 * DAO is used.
	 */
	private SQLiteDatabase db;
	
	public TemplateDAO(SQLiteDatabase db){
		this.db = db;
	}
	
	/**
	 * Writes name, icon and the serialized field list from toStore, so anything that toStore does
	 * not include is lost on reload.
	 */
	public void saveTemplate(Template template){ 
		ContentValues values = new ContentValues();
		values.put(TemplateColumns.NAME, template.name);
		values.put(TemplateColumns.ICON, template.icon);
		values.put(TemplateColumns.VALUE, template.toStore());
		
		// The row id from insert is not copied back into template.id. Saving the same object again
		// therefore inserts a second row instead of updating the first.
		if(template.id == -1) // insert
		{
			db.insert(SafeDBHelper.TEMPLATE_TABLE, TemplateColumns.ID, values);
		}
		else
		{
			// The WHERE clause uses the numeric id directly, for example the ID column equal to 5.
			// If no row has that id, nothing changes and no error is raised.
			db.update(SafeDBHelper.TEMPLATE_TABLE, values, TemplateColumns.ID + "=" + template.id, null);
		}
	}
	
	/**
	 * A template still at id -1 was never stored, so nothing is deleted.
	 */
	public void deleteTemplate(Template template){
		if(template.id != -1){
			db.delete(SafeDBHelper.TEMPLATE_TABLE, TemplateColumns.ID + "=" + template.id, null);
		}
	}
	
	/**
	 * The cursor must already be on a row and must include all four columns, because
	 * getColumnIndex returns -1 for a missing column. The stored value string is handed back to
	 * fromStore to rebuild the fields.
	 */
	public static Template createTemplate(Cursor cursor){
		Template template = new Template();
		
		template.id = cursor.getInt(cursor.getColumnIndex(TemplateColumns.ID));
		template.name = cursor.getString(cursor.getColumnIndex(TemplateColumns.NAME));
		template.icon = cursor.getString(cursor.getColumnIndex(TemplateColumns.ICON));
		template.fromStore(cursor.getString(cursor.getColumnIndex(TemplateColumns.VALUE)));
		
		return template;
	}
	
	/**
	 * Returns a new list that is never null: it is empty when the table has no rows, and otherwise
	 * holds templates in the cursor's order.
	 */
	public List<Template> getTemplates(){
		List<Template> templates = new ArrayList<Template>();
		
		// All null arguments select every column and every row, with no ordering.
		Cursor cursor = db.query(SafeDBHelper.TEMPLATE_TABLE, null, null, null, null, null, null);
		// Closes the cursor before returning early, so the empty case does not leak it.
		if(cursor.getCount() == 0){
			cursor.close();
			return templates;
		}
		
		// moveToPosition walks each index from 0 to getCount - 1, and createTemplate reads the row
		// at the current position.
		for(int i = 0; i < cursor.getCount(); i ++){
			cursor.moveToPosition(i);		
			templates.add(createTemplate(cursor));
		}
		
		cursor.close();
		return templates;
	}
	
	/**
	 * Every name and field label comes from string resources, so the stored text follows the
	 * device locale at the time this method is called. Icons are stored as relative paths such as
	 * icons/money.png.
	 */
	public void prepareTemplates(Context context){
		Template template = new Template();
		
		template.icon = "icons/money.png";
		template.name = context.getString(R.string.bank_account);
		template.addField(context.getString(R.string.account_type));
		template.addField(context.getString(R.string.account_number));
		template.addField(context.getString(R.string.password));
		template.addField(context.getString(R.string.notes));
		
		saveTemplate(template);
		
		
		// A fresh Template is made for each default, because reusing the old object would keep its
		// earlier fields and add the new ones after them.
		template = new Template();
		
		template.icon = "icons/card.png";
		template.name = context.getString(R.string.credit_card);
		template.addField(context.getString(R.string.card_provider));
		template.addField(context.getString(R.string.card_type));
		template.addField(context.getString(R.string.card_number));
		template.addField(context.getString(R.string.expiration_date));
		template.addField(context.getString(R.string.pin));
		template.addField(context.getString(R.string.password));
		
		saveTemplate(template);
		
		
		template = new Template();
		
		template.name = context.getString(R.string.car_info);
		template.icon = "icons/seater.png";
		
		template.addField(context.getString(R.string.year));
		template.addField(context.getString(R.string.manufacturer));
		template.addField(context.getString(R.string.model));
		template.addField(context.getString(R.string.license_number));
		// The two-argument addField tags the field with Constants.DATE. Fields added with one
		// argument get whatever default type addField uses.
		template.addField(context.getString(R.string.expires_on), Constants.DATE);
		template.addField(context.getString(R.string.vehicle_number));
		template.addField(context.getString(R.string.insurance_company));
		template.addField(context.getString(R.string.policy_number));
		template.addField(context.getString(R.string.insurance_phone));
		// expires_on is added a second time on purpose: once for the license and once for the
		// insurance. Both fields carry the same label.
		template.addField(context.getString(R.string.expires_on), Constants.DATE);
		
		saveTemplate(template);
		
		
		template = new Template();
		template.name = context.getString(R.string.email_account);
		template.icon = "icons/mail.png";
		
		template.addField(context.getString(R.string.email_provider));
		template.addField(context.getString(R.string.user_name));
		template.addField(context.getString(R.string.password));
		template.addField(context.getString(R.string.smtp_server));
		template.addField(context.getString(R.string.pop_server));
		template.addField(context.getString(R.string.url));
		
		saveTemplate(template);
		
		
		template = new Template();
		template.name = context.getString(R.string.emergency_number);
		template.icon = "icons/light.png";
		
		template.addField(context.getString(R.string.fire));
		template.addField(context.getString(R.string.ambulance));
		template.addField(context.getString(R.string.police));
		template.addField(context.getString(R.string.doctor));
		template.addField(context.getString(R.string.poison));
		template.addField(context.getString(R.string.accident));
		template.addField(context.getString(R.string.insurance));
		
		saveTemplate(template);
		
		
		template = new Template();
		template.name = context.getString(R.string.passport_info);
		template.icon = "icons/user.png";
		
		template.addField(context.getString(R.string.passport_no));
		template.addField(context.getString(R.string.passport_type));
		template.addField(context.getString(R.string.state_code));
		template.addField(context.getString(R.string.surname));
		template.addField(context.getString(R.string.given_name));
		template.addField(context.getString(R.string.sex));
		template.addField(context.getString(R.string.birth_date));
		template.addField(context.getString(R.string.birth_place));
		template.addField(context.getString(R.string.nationality));
		template.addField(context.getString(R.string.issue_date), Constants.DATE);
		template.addField(context.getString(R.string.expiration_date), Constants.DATE);
		
		saveTemplate(template);
		
		
		template = new Template();
		// This default reuses the password string both as its own name and as one of its field
		// labels.
		template.name = context.getString(R.string.password);
		template.icon = "icons/key.png";
		
		template.addField(context.getString(R.string.user_name));
		template.addField(context.getString(R.string.password));
		template.addField(context.getString(R.string.expiration_date), Constants.DATE);
		template.addField(context.getString(R.string.notes));
		
		saveTemplate(template);
		
		
		template = new Template();
		template.name = context.getString(R.string.software_info);
		template.icon = "icons/disc.png";
		
		template.addField(context.getString(R.string.name2));
		template.addField(context.getString(R.string.version));
		template.addField(context.getString(R.string.label));
		template.addField(context.getString(R.string.sn));
		template.addField(context.getString(R.string.purchase_date), Constants.DATE);
		template.addField(context.getString(R.string.purchase_from));
		template.addField(context.getString(R.string.support_info));
		
		saveTemplate(template);
		
		
		template = new Template();
		template.name = context.getString(R.string.web_site);
		template.icon = "icons/ie.png";
		
		template.addField(context.getString(R.string.site_name));
		template.addField(context.getString(R.string.user_name));
		template.addField(context.getString(R.string.password));
		template.addField(context.getString(R.string.url));
		template.addField(context.getString(R.string.notes));
		
		// The ninth and last default. Each of the nine blocks above ends with its own saveTemplate
		// call.
		saveTemplate(template);
	}
}
