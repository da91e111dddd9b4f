package kz.ralrirel.mobitrade;

public class ZakazyFilterData{
		int day;
		long date; // date in seconds
		int background; // 2 - selected
		int doctotal; // All documents
		int docaccepted; // docs accepted
		int docdelived; // docs delived
		int docreturn; // docs not delived
		int docdraft; // docs in draft
		int doctodeliv;	// docs to delivery
		int docdeleted; // docs to send
		int doctosend;

		/**
		 * Constructor order differs from field order: docdraft and doctosend come right after
		 * doctotal. All counts are ints, so a misordered call still compiles.
		 */
		ZakazyFilterData(int day, long date, int background, int doctotal,
						 int docdraft, int doctosend, int docaccepted,
						 int doctodeliv, int docdelived, int docreturn,
				int docdeleted) {

			this.day = day;
			this.date = date;
			this.background = background;
			this.doctotal = doctotal;
			this.docdraft = docdraft;
			this.doctosend = doctosend;
			this.docaccepted = docaccepted;
			this.doctodeliv = doctodeliv;
			this.docdelived = docdelived;
			this.docreturn = docreturn;
			this.docdeleted = docdeleted;

		}

        
}
