/*
 * Holds two integer counters, invoicequene and orderquene, which start at zero and change only
 * through their setters.
 */
package kz.ralrirel.mobitrade;

//--------------------------------------------------
//Класс системного монитора
//--------------------------------------------------
	
	public class Sysmon {
		
		int invoicequene;
		int orderquene;
		
		public Sysmon()
		{ 
			this.invoicequene = 0;
			this.orderquene= 0; 
		}

		public int getInvoicequene() {
			return invoicequene;
		}

		public void setInvoicequene(int invoicequene) {
			this.invoicequene = invoicequene;
		}

		public int getOrderquene() {
			return orderquene;
		}

		public void setOrderquene(int orderquene) {
			this.orderquene = orderquene;
		}		
	}
